/*
 * Holds the state of the current server site in static fields, and persists parts of it in
 * per-site shared preferences that are looked up by siteId, which setBaseUrl derives from the base
 * URL. Hashes reported by the server come in through the setters for the deploy, state, site
 * config API, menu and unread-count values; a changed value drops cached or stored data and starts
 * background tasks (refresh, register, menu fetch, link parsing) that fill it again. Getters load
 * lazily from preferences, where the theme, the home-navigation flag, the group links and the
 * menus are stored as a one-field JSON object keyed by the hash they were saved under.
 * AppSettings.isModernApi picks between two parallel flows: the modern one, which checks entries
 * against siteConfigApiHash, and the legacy one, which checks them against stateHash. Menu updates
 * are pushed to registered MenuListener instances.
 */
package app.site;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.core.util.StringUtils;
import app.core.util.UrlUtils;
import app.core.site.SiteEntry;
import app.core.sites.lookup.SiteLookup;
import app.core.menu.model.MenuData;
import app.core.menu.model.Menu;
import app.core.menu.model.NavigationGroupLink;
import app.core.menu.model.NavigationGroupParser;
import app.core.tasks.AppFlags;
import app.core.tasks.MenuFetchTask;
import app.core.tasks.ModuleCache;
import app.core.tasks.NavigationLinksParser;
import app.core.tasks.RefreshTask;
import app.core.tasks.RegisterTask;
import app.core.tasks.UserConfigTask;
import app.core.settings.AppSettings;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 *  Class to store basic state information about the server
 */
public final class Site {
    /**
     * Each listener receives both menus at once when addMenuListener registers it, and again each
     * time setNavigationMenu or setUserMenu is given a non-null menu.
     */
    public interface MenuListener {
        void navigationMenuUpdate(MenuData menu);
        void userMenuUpdate(MenuData menu);
    }

    public interface SiteTag {}

    private static final String LOG_TAG = "Site";

    public static final ArrayList<SiteTag> tags = new ArrayList<SiteTag>();
    /**
     * Registration order is notification order. The list is cleared only when setBaseUrl gets an
     * empty URL, so listeners survive a switch between two real sites.
     */
    public static final ArrayList<MenuListener> menuListeners = new ArrayList<MenuListener>();
    public static volatile String siteId; // unique id for site computed from base url, used to key persistent settings

    public static volatile String baseUrl;
    public static volatile String siteTitle = "";
    public static volatile String homeUrl;
    public static volatile String authority;
    public static volatile String authFailedUrl = "";

    /**
     * Holds the text of the stored value, not a parsed boolean. Null means it is not yet loaded,
     * and getSiteHasHomeNavigation then tries preferences.
     */
    public static volatile String siteHasHomeNavigation = null;
    public static volatile String deployHash = null;
    public static volatile String stateHash = null;
    public static volatile String navigationMenuHash = null;
    public static volatile String userMenuHash = null;
    public static volatile String siteConfigApiHash = null;
    /**
     * Kept as the raw string from the server. setUnreadMessageCount detects changes by comparing
     * strings, and getUnreadMessageCount parses the string on each call.
     */
    public static volatile String unreadMessageCount = null;
    public static volatile String messagingModuleId;

    /**
     * Null means no menu is loaded; getNavigationMenu and getUserMenu then try the copy in
     * preferences (modern API only).
     */
    public static volatile MenuData navigationMenu = null;
    public static volatile MenuData userMenu = null;
    public static volatile Map<String, NavigationGroupLink> navigationGroupLinks;

    public static volatile String tempSiteId;
    
    // the site's current theme
    public static volatile SiteTheme siteTheme = null;
    public static volatile SiteEntry navbarImage = null;

    /**
     * A null URL leaves all static state untouched. Otherwise the base URL is applied first, and
     * the title and home URL are then restored from the SiteInfo JSON that saveSiteInfo wrote for
     * that site.
     */
    public Site(String baseURL) throws MalformedURLException
    {
        if (baseURL == null) {
            return;
        }
        
        // Must run before getPreference, because it sets siteId, which selects the preference file
        // that SiteInfo is read from.
        setBaseUrl(baseURL); // validates it

        String siteInfo = getPreference("SiteInfo", null);
        if (siteInfo != null) {
            try {
                JSONObject parsedSite = new JSONObject(siteInfo);
                // getString throws if "title" is absent, for example when saveSiteInfo ran with a
                // null title. The catch below then logs it and leaves homeUrl unchanged.
                siteTitle = parsedSite.getString("title");
                if (parsedSite.has("homeURL")) {
                    homeUrl = parsedSite.getString("homeURL");
                } else {
                    Log.w(LOG_TAG, "no home url in saved JSON");
                    homeUrl = KurogoApplication.getRootServerUrl();
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error parsing saved site: "+e.toString());
            }
        }
    }

    /**
     * First compares both URLs with their query strings removed. Failing that, it counts a URL
     * whose path has exactly one segment as home when that segment equals the home path's first
     * segment. For example, with home path /home/index, a request for /home matches, but
     * /home/other does not, since it has two segments. Empty input on either side gives false.
     */
    public static boolean matchesHomeUrl(String url) {
        if (TextUtils.isEmpty(homeUrl) || TextUtils.isEmpty(url)) {
            return false;
        }

        String urlNoParams = UrlUtils.stripQuery(homeUrl);
        String requestedUrlNoParams = UrlUtils.stripQuery(url);
        if (requestedUrlNoParams.equals(urlNoParams)) {
            return true;
        }

        // Uri.getPathSegments decodes the segments and skips empty ones, so /home/ and /home both
        // give the single segment home.
        List<String> homeParts = Uri.parse(homeUrl).getPathSegments();
        List<String> requestedParts = Uri.parse(url).getPathSegments();

        // a single path segment matching the home URL's first segment counts as home
        if ((requestedParts.size() == 1)
                && !homeParts.isEmpty()
                && (requestedParts.get(0).equals(homeParts.get(0)))) {
            return true;
        }

        return false;
    }

    /**
     * A null menu is logged and ignored, so the previous userMenu stays. A non-null menu replaces
     * it and is handed to every non-null listener on the calling thread.
     */
    public static void setUserMenu(MenuData menu) {
        if (menu != null) {
            userMenu = menu;
            if (!menuListeners.isEmpty()) {
                for (MenuListener listener : menuListeners) {
                    if (listener != null) {
                        listener.userMenuUpdate(userMenu);
                    }
                }
            } else {
                Log.w(LOG_TAG, "User menu data updated - no listeners");
            }
        } else {
            Log.w(LOG_TAG, "null user menu data passed to site");
        }
    }

    /**
     * Normalizes the URL, derives siteId from its host, port and path, and wipes every per-site
     * hash and cache when the URL differs from the current one. Setting the same URL again keeps
     * all state. The URL object is built only for its MalformedURLException.
     */
    public static void setBaseUrl(String baseUrl) throws MalformedURLException {

        // An empty or null URL clears all site state, listeners included. The URL check that
        // follows then throws MalformedURLException for that value, so callers get the exception
        // after the reset.
        if (TextUtils.isEmpty(baseUrl)) {
            siteId = null;
            Site.baseUrl = null;
            Site.homeUrl = null;
            Site.deployHash = null;
            Site.stateHash = null;
            Site.siteConfigApiHash = null;
            Site.userMenuHash = null;
            Site.navigationMenuHash = null;
            Site.unreadMessageCount = null;
	    Site.siteTitle = null;
            Site.navigationMenu = null;
            Site.siteTheme = null;
            Site.siteHasHomeNavigation = null;
            Site.navigationGroupLinks = null;
            Site.userMenu = null;
	    Site.authority = null;
            Site.authFailedUrl = "";
            Site.tempSiteId = null;
            Site.menuListeners.clear();
            Log.e(LOG_TAG, "Empty base URL cleared site state");
        }

        // throws MalformedURLException
        new URL(baseUrl);
        
        // Normalization runs only after validation, so the stored baseUrl and the comparison below
        // use the normalized form.
        if (baseUrl != null) {

            // clean up URL
            baseUrl = StringUtils.normalize(baseUrl, "/");

            // The comparison uses the normalized form, so two spellings that normalize alike keep
            // the current state. siteTitle, homeUrl, authority and the listeners are not reset
            // here; the Site constructor restores title and home URL from the new site's
            // preferences.
            if (!baseUrl.equals(Site.baseUrl)) {
                // Recorded in app-wide settings before any per-site state changes, so the last
                // chosen server is remembered even if a later step fails.
                AppSettings.setLastBaseUrl(baseUrl);

                Site.baseUrl = baseUrl;
                Uri parsed = Uri.parse(baseUrl);
		
                StringBuilder siteIdBuilder = new StringBuilder();
                // The colon between host and port becomes a dash, so host:8080 yields host-8080.
                // Once the path is normalized, its remaining slashes also become dashes, so a
                // normalized path a/b gives host-8080_a-b.
                siteIdBuilder.append(UrlUtils.hostAndPort(parsed).replace(':', '-'));

                // A base URL with no path yields an id made of host and port only. The TextUtils
                // check already covers null as well.
                String path = parsed.getPath();
                if (path != null && !TextUtils.isEmpty(path)) {
                    siteIdBuilder.append("_");
                    String idFromPath = StringUtils.normalize(path, "/");
                    idFromPath = idFromPath.replace("/", "-");
                    siteIdBuilder.append(idFromPath);
                }
                // Every later getPreference, putPreference and removePreference call now works on
                // this site's preference file.
                siteId = siteIdBuilder.toString();
		
                // reset any state hash
                Site.messagingModuleId = null;
                Site.stateHash = null;
                Site.deployHash = null;
                Site.siteConfigApiHash = null;
                Site.userMenuHash = null;
                Site.navigationMenuHash = null;
                Site.unreadMessageCount = null;
                Site.siteHasHomeNavigation = null;
                Site.siteTheme = null;
                Site.userMenu = null;
                Site.navigationMenu = null;
                Site.navigationGroupLinks = null;
                navbarImage = null;
            }
        }
    }
   
    /**
     * Respond to hash changes
     */
    
    public static void setDeployHash(String hash) {
        // Runs when the hash differs or when no hash is held yet. With a null current value, a
        // null argument also counts as a change, so repeated null calls each clear the module
        // cache and start the tasks again.
        if (deployHash == null || (deployHash != null && !deployHash.equals(hash))) {
            deployHash = hash;

            // Persisted only in modern mode, where restoreState reads LastKnownDeployHash back.
            if (AppSettings.isModernApi()) {
                putPreference("LastKnownDeployHash", deployHash);
            }

            // Cleared before the refresh starts, so the refresh cannot be served from modules
            // cached under the old deploy.
            ModuleCache.clear(KurogoApplication.instance);

            // AppFlags.skipRefresh suppresses only the refresh task. The cache clear above still
            // happens, and so does the user config task below.
            if (!AppFlags.skipRefresh) {
                new RefreshTask(KurogoApplication.instance.getCurrentActivity()).execute();
            }

            if (AppSettings.isModernApi()) {
                new UserConfigTask().start();
            }
        }
    }

    /**
     * A non-empty tab name that SiteLookup cannot resolve leaves the current homeUrl unchanged.
     * Only an empty or null name clears it.
     */
    public static void setHomeUrl(String first_tab) {

        if (!TextUtils.isEmpty(first_tab)) {
            SiteEntry site = SiteLookup.find(first_tab);
            if (site != null) {
                homeUrl = site.getUrl();
            }
        } else {
            homeUrl = null;
        }
    }

    /**
     * Loads the saved flag once, while the in-memory value is null. The stored JSON looks like
     * {"<hash>":"<value>"}, and only its first field is read. An empty object makes next() throw,
     * which the catch below logs.
     */
    public static String getSiteHasHomeNavigation() {
        if (siteHasHomeNavigation == null) {
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                JsonNode jsonNode;
                String saved;
                // Modern and legacy values live under separate keys, so switching API mode never
                // reads a value saved under the other hash scheme.
                if (AppSettings.isModernApi()) {
                    saved = getPreference("LastKnownSiteHomeHasNavigation", null);
                } else {
                    saved = getPreference("LastKnownLegacySiteHomeHasNavigation", null);
                }
                if (saved != null) {
                    JsonParser parser = factory.createParser(saved);
                    jsonNode = parser.readValueAsTree();
                    if (jsonNode != null && !jsonNode.isNull()) {
                        String savedHash = jsonNode.fieldNames().next();
                        if (savedHash != null) {
                            JsonNode result = jsonNode.get(savedHash);
                            if (result != null && !result.isNull()) {
                                if (AppSettings.isModernApi()) {
                                    // The value is accepted when no current hash is known yet or
                                    // when the hashes match. A mismatch only skips it; unlike the
                                    // theme and the links, the stored entry is not removed.
                                    if (null == siteConfigApiHash || (siteConfigApiHash != null && siteConfigApiHash.equals(savedHash))) {
                                        siteHasHomeNavigation = result.asText();
                                        // The current activity redraws its navigation at once,
                                        // because this getter can run after the activity has
                                        // already been built.
                                        if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                            ModuleActivity parent = (ModuleActivity) KurogoApplication.instance.getCurrentActivity();
                                            parent.refreshNavigation();
                                        }
                                    }
                                } else {
                                    if (null == stateHash || (stateHash != null && stateHash.equals(savedHash))) {
                                        siteHasHomeNavigation = result.asText();
                                        if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                            ModuleActivity parent = (ModuleActivity) KurogoApplication.instance.getCurrentActivity();
                                            parent.refreshNavigation();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error loading SiteHomeHasNavigation from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
            }
        }
        return siteHasHomeNavigation;
    }

    /**
     * Ignored in legacy mode. A changed or first hash drops the stored menu, but only when one is
     * in memory, and then starts a fetch of the navigation menu. The in-memory menu stays until
     * the fetch delivers a new one through setNavigationMenu.
     */
    public static void setNavigationMenuHash(String hash) {
        if (AppSettings.isModernApi()) {
            if (navigationMenuHash == null || (navigationMenuHash != null && !navigationMenuHash.equals(hash)) ) {
                navigationMenuHash = hash;

                // When navigationMenu is null, the stored copy is kept. A later getNavigationMenu
                // may then still load it and adopt its older hash.
                if (navigationMenu != null) {
                    removePreference("NavigationMenu");
                }

                new MenuFetchTask("navigation").start();
            }
        }
    }

    public static void setSiteConfigApiHash(String hash) {
        if (AppSettings.isModernApi()) {
            // A null hash is ignored. A new one is persisted first, so getSiteConfigApiHash and
            // the save helpers key new data under it before the parser task runs.
            if (hash != null && (siteConfigApiHash == null || (siteConfigApiHash != null && !hash.equals(siteConfigApiHash)))) {
                siteConfigApiHash = hash;
                putPreference("LastKnownSiteConfigAPIHash", siteConfigApiHash);

                // Discard any stored site theme
                if (Site.siteTheme != null) {
                    // Removed only when a theme is held in memory; the in-memory theme itself
                    // stays until something replaces it.
                    removePreference("SiteTheme");
                }

                // Discard any stored site home has navigation value
                if (Site.siteHasHomeNavigation != null) {
                    removePreference("LastKnownSiteHomeHasNavigation");
                }

                // Starts the task that reloads the navigation group links for the new hash.
                new NavigationLinksParser().start();
            }
        }
    }

    /**
     * Returns -1 in legacy mode, when no count is known, or when the stored text is not an
     * integer. Otherwise it returns the parsed count, loading it from preferences the first time.
     */
    public static int getUnreadMessageCount() {
        int result = -1;
        if (AppSettings.isModernApi()) {
            // Retrieve stored value from preferences
            if (unreadMessageCount == null) {
                unreadMessageCount = getPreference("LastKnownUnreadMessageCount", null);
            }

            if (unreadMessageCount != null) {
                try {
                    result = Integer.parseInt(unreadMessageCount);
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Only non-negative integers are accepted. Empty, negative or non-numeric input is ignored,
     * and so is legacy mode. The comparison is on the raw string, so with "3" stored, "3" does
     * nothing, "4" starts a user menu fetch, and "03" counts as a change too.
     */
    public static void setUnreadMessageCount(String unreadMessageCount) {
        if (AppSettings.isModernApi()) {
            if (unreadMessageCount != null && !unreadMessageCount.isEmpty()) {
                int count = -1;
                try {
                    count = Integer.parseInt(unreadMessageCount);
                } catch (Exception e) {
                }

                if (count >= 0) {
                    // When the count changes, refresh the user menu and store the new count.
                    if (!unreadMessageCount.equals(Site.unreadMessageCount)) {
                        // The fetch starts before the new count is stored, but it runs as a
                        // separate task.
                        new MenuFetchTask("user").start();

                        Site.unreadMessageCount = unreadMessageCount;
                        putPreference("LastKnownUnreadMessageCount", unreadMessageCount);
                    }
                }
            }
        }
    }

    /**
     * The site's URL loses its query string and is normalized; with no URL, the root server URL is
     * used. Returns false when building the Site throws, for example on a malformed URL, and in
     * that case nothing is saved.
     */
    public static boolean switchSite(SiteEntry site) {
        String url = null;
        if (site.getUrl() != null) {
            url = StringUtils.normalize(UrlUtils.stripQuery(site.getUrl()), "/");
        } else {
            url = KurogoApplication.getRootServerUrl();
        }

        try {
            // The instance is thrown away; the constructor is called only for its effect on the
            // static state and siteId.
            new Site(url);

            // Writes SiteInfo into the preferences of the site just selected, because the
            // constructor has already switched siteId.
            saveSiteInfo();

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Forgets the remembered root server in the global, not per-site, preferences, then switches
     * to the entry that SiteLookup finds for the root server URL. If there is no such entry, the
     * current site stays.
     */
    public static void resetToRootServer() {
        SharedPreferences settings = AppSettings.getGlobalPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("LastRootServer");
            editor.apply();
        }
        String rootServerUrl = KurogoApplication.getRootServerUrl();

        SiteEntry primarySite = SiteLookup.find(rootServerUrl);
        if (primarySite != null) {
            switchSite(primarySite);
        }
    }

    /**
     * Works like setNavigationMenuHash for the user menu: ignored in legacy mode, and on a change
     * the stored menu is dropped (only when one is in memory) and a user menu fetch starts.
     */
    public static void setUserMenuHash(String hash) {
        if (AppSettings.isModernApi()) {
            if (userMenuHash == null || (userMenuHash != null && !userMenuHash.equals(hash))) {
                userMenuHash = hash;

                if (userMenu != null) {
                    removePreference("UserMenu");
                }

                new MenuFetchTask("user").start();
            }
        }
    }

    /**
     * Null is ignored, as is a value equal to the current one. A new value is stored under the
     * current site config API hash (modern) or state hash (legacy), as {"<hash>":"<value>"}, and
     * the current ModuleActivity redraws its navigation.
     */
    public static void setSiteHasHomeNavigation(String has_navigation) {
        if (has_navigation != null) {
            if (null == siteHasHomeNavigation || (siteHasHomeNavigation != null && !has_navigation.equals(siteHasHomeNavigation))) {
                siteHasHomeNavigation = has_navigation;
                try {
                    JsonFactory factory = new JsonFactory();
                    ObjectMapper mapper = new ObjectMapper(factory);
                    ObjectNode prefs = mapper.createObjectNode();
                    if (AppSettings.isModernApi()) {
                        // A null hash makes ObjectNode.put throw, since a field name cannot be
                        // null. The catch below logs it; the in-memory value has already been set
                        // and the navigation refresh still runs.
                        prefs.put(Site.getSiteConfigApiHash(), siteHasHomeNavigation);
                        putPreference("LastKnownSiteHomeHasNavigation", prefs.toString());
                    } else {
                        prefs.put(Site.getStateHash(), siteHasHomeNavigation);
                        putPreference("LastKnownLegacySiteHomeHasNavigation", prefs.toString());
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error saving SiteHomeHasNavigation: "+e.toString());
                }

                if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                    ModuleActivity parent = (ModuleActivity) KurogoApplication.instance.getCurrentActivity();
                    parent.refreshNavigation();
                }
            }
        }
    }

    /**
     * Both modes keep the new hash in memory. The modern mode also persists it and starts a
     * registration task; the legacy mode starts a refresh instead and does not persist it. As with
     * the deploy hash, a null argument counts as a change while no hash is held.
     */
    public static void setStateHash(String hash) {
        if (stateHash == null || (stateHash != null && !stateHash.equals(hash))) {
            if (AppSettings.isModernApi()) {
                stateHash = hash;
                putPreference("LastKnownStateHash", stateHash);
                if (!AppFlags.skipRefresh) {
                    new RegisterTask(KurogoApplication.instance, "register").start();
                }
            } else {
                stateHash = hash;

                if (!AppFlags.skipRefresh) {
                    new RefreshTask(KurogoApplication.instance.getCurrentActivity()).execute();
                }
            }
        }
    }

    /**
     * Lazy load in modern mode only, so in legacy mode the state hash lasts only as long as the
     * process, and this returns null until setStateHash is called.
     */
    public static String getStateHash() {
        if (AppSettings.isModernApi()) {
            if (stateHash == null) {
                String lastKnownStateHash = getPreference("LastKnownStateHash", null);
                if (lastKnownStateHash != null) {
                    stateHash = lastKnownStateHash;
                }
            }
        }
        return stateHash;
    }

    /**
     * Loads the stored id once while none is in memory. It does not depend on the API mode.
     */
    public static String getMessagingModuleId() {
        if (messagingModuleId == null){
            String lastKnownMessagingModuleId = getPreference("MessagingModuleId", null);
            if (lastKnownMessagingModuleId != null) {
                messagingModuleId = lastKnownMessagingModuleId;
            }
        }
        return messagingModuleId;
    }

    /**
     * Null is ignored, and an unchanged id is not written again. setBaseUrl sets the id to null in
     * memory, so the next read loads the new site's stored value.
     */
    public static void setMessagingModuleId(String id) {
        if (id != null) {
            if (messagingModuleId == null || (messagingModuleId != null && !id.equals(messagingModuleId))) {
                messagingModuleId = id;
                putPreference("MessagingModuleId", messagingModuleId);
            }
        }
    }

    /**
     * Refills the null static fields from preferences, for instance after the process is
     * restarted. In modern mode the order matters: the site config API hash loads before the
     * theme, home-navigation flag and links, so their stored hashes are checked against the
     * persisted one rather than accepted against null.
     */
    public static void restoreState() {
        if (AppSettings.isModernApi()) {
            if (deployHash == null) {
                if (AppSettings.isModernApi() && deployHash == null) {
                    String lastKnownDeployHash = getPreference("LastKnownDeployHash", null);
                    if (lastKnownDeployHash != null) {
                        deployHash = lastKnownDeployHash;
                    }
                }
            }

            if (stateHash == null) {
                getStateHash();
            }

            // This group is loaded only when the site config API hash is missing. If the hash was
            // already in memory, the theme, flag and links are left for their own getters to load
            // on first use.
            if (siteConfigApiHash == null) {
                getSiteConfigApiHash();
                getSiteTheme();
                getSiteHasHomeNavigation();
                getNavigationGroupLinks();
            }

            // The menus carry their own saved hashes, which the getters adopt, so they do not
            // depend on the order above.
            if (navigationMenu == null) {
                getNavigationMenu();
            }

            if (userMenu == null) {
                getUserMenu();
            }

            if (unreadMessageCount == null) {
                getUnreadMessageCount();
            }

            if (messagingModuleId == null) {
                getMessagingModuleId();
            }
        } else {
            if (siteTheme == null) {
                getSiteTheme();
            }

            if (siteHasHomeNavigation == null) {
                getSiteHasHomeNavigation();
            }

            if (navigationGroupLinks == null) {
                getNavigationGroupLinks();
            }

        }
    }

    /**
     * Loads the stored theme once while none is in memory. An entry whose hash matches the current
     * one, or any entry when no hash is known yet, is loaded, stored again under the current hash
     * and applied. An entry saved under a different hash is deleted. Read or parse errors are
     * logged and leave the theme null.
     */
    public static SiteTheme getSiteTheme() {
        if (siteTheme == null) {
            if (AppSettings.isModernApi()) {
                SiteTheme dataSiteTheme;
                String savedTheme = getPreference("SiteTheme", null);
                if (savedTheme != null) {
                    try {
                        dataSiteTheme = new SiteTheme();
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        JsonParser parser = factory.createParser(savedTheme);
                        JsonNode themeNode = parser.readValueAsTree();
                        if (themeNode != null && !themeNode.isNull()) {
                            String savedHash = themeNode.fieldNames().next();
                            // With siteConfigApiHash still null, any saved entry is accepted,
                            // since no newer configuration is known to contradict it.
                            if (savedHash != null && (siteConfigApiHash == null || (siteConfigApiHash != null && siteConfigApiHash.equals(savedHash)))) {
                                JsonNode result = themeNode.get(savedHash);
                                if (result != null && !result.isNull()) {
                                    dataSiteTheme.load(result);
                                    siteTheme = dataSiteTheme;
                                    // Written back through getSiteConfigApiHash, which may load
                                    // the persisted hash. If that hash is still null, nothing is
                                    // written.
                                    saveSiteTheme(result);
                                    // apply runs only after siteTheme is set, so code reached from
                                    // apply already sees the loaded theme.
                                    dataSiteTheme.apply();
                                }
                            } else {
                                // A stale theme is deleted from storage, so it cannot be accepted
                                // later while the hash is still unknown.
                                removePreference("SiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            } else {
                SiteTheme dataSiteTheme;
                String savedTheme = getPreference("LegacySiteTheme", null);
                if (savedTheme != null) {
                    try {
                        dataSiteTheme = new SiteTheme();
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        JsonParser parser = factory.createParser(savedTheme);
                        JsonNode themeNode = parser.readValueAsTree();
                        if (themeNode != null && !themeNode.isNull()) {
                            String savedHash = themeNode.fieldNames().next();
                            if (savedHash != null && (stateHash == null || (stateHash != null && stateHash.equals(savedHash)))) {
                                JsonNode result = themeNode.get(savedHash);
                                if (result != null && !result.isNull()) {
                                    dataSiteTheme.load(result);
                                    siteTheme = dataSiteTheme;
                                    saveSiteTheme(result);
                                    dataSiteTheme.apply();
                                }
                            } else {
                                removePreference("LegacySiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
        return siteTheme;
    }

    /**
     * Both branches only replace the in-memory theme. Persisting it is left to saveSiteTheme,
     * which takes the raw JSON.
     */
    public static void setSiteTheme(SiteTheme theme) {
        if (AppSettings.isModernApi()) {
            // just save the theme
            Site.siteTheme = theme;
        } else {
            Site.siteTheme = theme;
        }
    }

    /**
     * Stores the data as {"<hash>":<data>} under the current hash of the active mode. If that hash
     * is unknown, or the data is null or a JSON null, nothing is written, and so the getter will
     * not find a theme later.
     */
    public static void saveSiteTheme(JsonNode themeData) {
        if (themeData != null && !themeData.isNull()) {
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode prefs = mapper.createObjectNode();
                if (AppSettings.isModernApi()) {
                    if (Site.getSiteConfigApiHash() != null) {
                        prefs.set(Site.getSiteConfigApiHash(), themeData);
                        putPreference("SiteTheme", prefs.toString());
                    }
                } else {
                    if (Site.getStateHash() != null) {
                        prefs.set(Site.getStateHash(), themeData);
                        putPreference("LegacySiteTheme", prefs.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error saving theme data: "+e.toString());
            }
        }
    }

    /**
     * Uses the same keyed layout and hash rules as saveSiteTheme, with separate keys for modern
     * and legacy mode. getNavigationGroupLinks reads these entries back.
     */
    public static void saveNavigationGroupLinks(JsonNode linksData) {
        if (linksData != null && !linksData.isNull()) {
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode prefs = mapper.createObjectNode();
                if (AppSettings.isModernApi()) {
                    if (Site.getSiteConfigApiHash() != null) {
                        prefs.set(Site.getSiteConfigApiHash(), linksData);
                        putPreference("NavigationGroupLinks", prefs.toString());
                    }
                } else {
                    if (Site.getStateHash() != null) {
                        prefs.set(Site.getStateHash(), linksData);
                        putPreference("LegacyNavigationGroupLinks", prefs.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error saving navigation group links: "+e.toString());
            }
        }
    }

    /**
     * Unlike the theme, a stored menu is accepted whatever hash it carries, and that hash becomes
     * navigationMenuHash. A later setNavigationMenuHash with the server's value can then tell
     * whether the stored menu is stale. Only modern mode reads storage.
     */
    public static MenuData getNavigationMenu() {
        if (AppSettings.isModernApi() && (navigationMenuHash == null || navigationMenu == null)) {
            String menuData = getPreference("NavigationMenu", null);
            if (menuData != null) {
                    try {
                    JsonFactory factory = new JsonFactory();
                    ObjectMapper mapper = new ObjectMapper(factory);
                    JsonParser parser = factory.createParser(menuData);
                    JsonNode menuNode = parser.readValueAsTree();
                    if (menuNode != null && !menuNode.isNull()) {
                        // Only the first field of the stored object is used; an empty object makes
                        // next() throw, which the catch logs.
                        String savedHash = menuNode.fieldNames().next();
                        if (savedHash != null) {
                            JsonNode result = menuNode.get(savedHash);
                            if (result != null && !result.isNull()) {
                                Menu dataNavigationMenu = Menu.parse(result);

                                // Both fields are set even when Menu.parse returns null, so the
                                // menu stays null while the hash is treated as known.
                                navigationMenuHash = savedHash;
                                navigationMenu = dataNavigationMenu;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error loading navigation menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                }
            }
        }

        return navigationMenu;
    }

    // registers a menu listener and hands it the current navigation and user menus
    public static void addMenuListener(MenuListener listener) {
        // Null and already registered listeners are ignored. A new listener is called at once with
        // the current menus, and either may be null if none is loaded or stored yet.
        if (listener != null && !menuListeners.contains(listener)) {
            menuListeners.add(listener);
            listener.navigationMenuUpdate(getNavigationMenu());
            listener.userMenuUpdate(getUserMenu());
        }
    }

    /**
     * Same loading rules as getNavigationMenu, applied to the UserMenu entry and userMenuHash.
     */
    public static MenuData getUserMenu() {
        if (AppSettings.isModernApi() && (userMenuHash == null || userMenu == null)) {
            String menuData = getPreference("UserMenu", null);
            if (menuData != null) {
                    try {
                    JsonFactory factory = new JsonFactory();
                    ObjectMapper mapper = new ObjectMapper(factory);
                    JsonParser parser = factory.createParser(menuData);
                    JsonNode menuNode = parser.readValueAsTree();
                    if (menuNode != null && !menuNode.isNull()) {
                        String savedHash = menuNode.fieldNames().next();
                        if (savedHash != null) {
                            JsonNode result = menuNode.get(savedHash);
                            if (result != null && !result.isNull()) {
                                Menu dataUserMenu = Menu.parse(result);
                                // A null parse result leaves both the user menu and its hash as
                                // they were.
                                if (dataUserMenu != null) {
                                    userMenuHash = savedHash;
                                    userMenu = dataUserMenu;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error loading user menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                }
            }
        }

        return userMenu;
    }

    /**
     * Mirrors setUserMenu: null is logged and ignored, otherwise each non-null listener gets the
     * new navigation menu on the calling thread.
     */
    public static void setNavigationMenu(MenuData menu) {
        if (menu != null) {
            navigationMenu = menu;
            if (!menuListeners.isEmpty()) {
                for (MenuListener listener : menuListeners) {
                    if (listener != null) {
                        listener.navigationMenuUpdate(navigationMenu);
                    }
                }
            } else {
                Log.w(LOG_TAG, "Navigation menu data updated - no listeners");
            }
        } else {
            Log.w(LOG_TAG, "null navigation menu data passed to site");
        }
    }

    /**
     * ngl must not be null, since its size is read in both branches. The map is stored by
     * reference and nothing is persisted here.
     */
    public static void setNavigationGroupLinks(Map<String, NavigationGroupLink> ngl)
    {
        if (AppSettings.isModernApi()) {
            final String logMessage = "Set navigation group links with " + ngl.size() + " items in KurogoSite";
        } else {
            final String logMessage = "Set legacy navigation group links with " + ngl.size() + " items in KurogoSite";
        }
        navigationGroupLinks = ngl;
    }

    /**
     * Loads the stored links once while none are in memory, with the same hash rule as
     * getSiteTheme. Modern entries are parsed by NavigationLinksParser.parseGroupLinks and legacy
     * ones by NavigationGroupParser.parse, and an entry saved under a different hash is deleted.
     */
    public static Map<String, NavigationGroupLink> getNavigationGroupLinks()
    {
        if (navigationGroupLinks == null) {
            if (AppSettings.isModernApi()) {
                String navigationGroupLinksData = getPreference("NavigationGroupLinks", null);
                if (navigationGroupLinksData != null) {
                    try {
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        JsonParser parser = factory.createParser(navigationGroupLinksData);
                        JsonNode linksNode = parser.readValueAsTree();
                        if (linksNode != null && !linksNode.isNull()) {
                            String savedHash = linksNode.fieldNames().next();
                            // With no site config API hash known yet, any stored entry is
                            // accepted.
                            if (savedHash != null && (siteConfigApiHash == null || (siteConfigApiHash != null && siteConfigApiHash.equals(savedHash))) ) {
                                JsonNode result = linksNode.get(savedHash);
                                if (result != null && !result.isNull()) {
                                    navigationGroupLinks = NavigationLinksParser.parseGroupLinks(result);
                                }
                            } else {
                                removePreference("NavigationGroupLinks");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error loading navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            } else {
                // load the legacy navigation group links
                String navigationGroupLinksData = getPreference("LegacyNavigationGroupLinks", null);
                if (navigationGroupLinksData != null) {
                    try {
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        JsonParser parser = factory.createParser(navigationGroupLinksData);
                        JsonNode linksNode = parser.readValueAsTree();
                        if (linksNode != null && !linksNode.isNull()) {
                            String savedHash = linksNode.fieldNames().next();
                            // The legacy flow checks the entry against stateHash, which in legacy
                            // mode is only known after setStateHash has been called.
                            if (savedHash != null && (stateHash == null || (stateHash != null && stateHash.equals(savedHash))) ) {
                                JsonNode result = linksNode.get(savedHash);
                                if (result != null && !result.isNull()) {
                                    navigationGroupLinks = NavigationGroupParser.parse(result);
                                }
                            } else {
                                removePreference("LegacyNavigationGroupLinks");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error loading legacy navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
        return navigationGroupLinks;
    }

    /**
     * Loads the persisted hash once while none is in memory; this happens in either API mode,
     * though only modern mode writes it.
     */
    public static String getSiteConfigApiHash() {
        if (siteConfigApiHash == null) {
            String siteConfigApiHash = getPreference("LastKnownSiteConfigAPIHash", null);
            if (siteConfigApiHash != null) {
                Site.siteConfigApiHash = siteConfigApiHash;
            }
        }
        return siteConfigApiHash;
    }

    /**
     * The stored value is a URL that SiteLookup resolves to an entry. If the lookup finds nothing,
     * the field stays null and the lookup is repeated on the next call.
     */
    public static SiteEntry getNavbarImage()
    {
        if (navbarImage == null) {
            String navbarImageUrl = getPreference("navbarImage", null);
            if (navbarImageUrl != null) {
                navbarImage = SiteLookup.find(navbarImageUrl);
            }
        }
        return navbarImage;
    }

    @Override
    public String toString() {
        // Reads the static base URL, so every instance describes the same current site, followed
        // by Object's default class@hash text.
        String description = "NO BASE URL";
        if (baseUrl != null) {
            description = baseUrl;
        }
        description = description + " (" + super.toString() + ")";
        return description;
    }

    /**
     * Serializes the identity fields into SiteInfo for the Site constructor to read back. Failures
     * are logged, never thrown.
     */
    public static void saveSiteInfo()
    {
        try {
            JSONObject jsonObject = new JSONObject();

            // With Android's org.json, putting a null value removes the key, so null fields leave
            // no entry. The constructor then reacts to missing title and homeURL keys as described
            // there.
            jsonObject.put("baseURL", Site.baseUrl);
            jsonObject.put("title",   siteTitle);
            jsonObject.put("homeURL", homeUrl);
            jsonObject.put("authority", Site.authority);
            jsonObject.put("authfailedURL", Site.authFailedUrl);

            if (deployHash != null) {
                jsonObject.put("deployHash", deployHash);
            }

            putPreference("SiteInfo", jsonObject.toString());
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error saving site info: "+e.getMessage());
        }
    }

    /**
     * Writes to the preference file of the current siteId. If no preferences object is available,
     * the value is silently dropped. apply() commits in the background, so a read in the same
     * process already sees the value.
     */
    public static void putPreference(String key, String value)
    {
        SharedPreferences settings = AppSettings.getSitePreferences(siteId);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Returns defaultValue when no preferences object exists for the current siteId or when the
     * key is absent.
     */
    public static String getPreference(String key, String defaultValue)
    {
        SharedPreferences settings = AppSettings.getSitePreferences(siteId);
        if (settings != null) {
            return settings.getString(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Removes the key from the current site's preferences only; other sites' files and the global
     * preferences stay as they are.
     */
    public static void removePreference(String key) {
        SharedPreferences settings = AppSettings.getSitePreferences(siteId);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            editor.apply();
        }
    }

}
