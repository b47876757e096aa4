/*
 * Tests Site's static state without a server: switching sites by URL, keeping a separate
 * preference store for each site, restoring stored values guarded by hashes, matching and
 * resolving the home URL, rejecting bad base URLs, and notifying menu listeners. Values are
 * written with Site.putPreference as JSON objects keyed by a hash, then read back through
 * restoreState or by launching ModuleActivity. Every test starts with resetSite because Site's
 * fields are static and outlive a test.
 */
package app.site;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.core.menu.model.MenuData;
import app.core.settings.AppSettings;
import app.core.site.SiteEntry;
import app.core.tasks.AppFlags;
import modolabs.kurogo.activity.ModuleActivity;

@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    private static final String URL = "http://host:8080/a/b";
    private static final String THEME = "{\"navbarBackgroundColor\":\"#112233\",\"navbarTextColor\":\"#445566\"}";
    private static final String LINKS = "{\"news\":{\"title\":\"News\",\"url\":\"/news\"}}";
    private static final String MENU = "{\"items\":[{\"title\":\"X\",\"url\":\"/x\"}]}";

    @Before
    public void setUp() {
        TestSupport.resetSite();
    }

    private static boolean go(String url) {
        return Site.switchSite(new SiteEntry(url));
    }

    private static void put(String key, String hash, String json) {
        // Wraps the body under its hash; for example, put("SiteTheme", "h", THEME) stores
        // {"h":{"navbarBackgroundColor":...}}.
        Site.putPreference(key, "{\"" + hash + "\":" + json + "}");
    }

    private static SharedPreferences global() {
        return AppSettings.getGlobalPreferences();
    }

    @Test
    public void switchSiteInstallsSiteAndStoresItsInfo() {
        Site.siteTitle = "T";
        assertTrue(go("http://host:8080/a/b/?x=1"));
        assertEquals("host-8080_a-b", Site.siteId);
        assertEquals(URL, global().getString("LastBaseUrl", null));
        // SiteInfo is saved with the title that was set before the switch.
        assertTrue(Site.getPreference("SiteInfo", "").contains("\"title\":\"T\""));
    }

    @Test
    public void eachSiteKeepsItsOwnStore() {
        Site.siteTitle = "T";
        Site.homeUrl = URL + "/home";
        go(URL);
        Site.setMessagingModuleId("m");
        go("http://other/");
        assertEquals("other", Site.siteId);
        // The other site starts with an empty store, so the messaging id set for the first site is
        // not visible here.
        assertNull(Site.getMessagingModuleId());
        Site.siteTitle = "U";
        // Saves "U" only into the other site's store; switching back reloads "T", the home URL and
        // "m" from the first store.
        Site.saveSiteInfo();
        go(URL);
        assertEquals("T", Site.siteTitle);
        assertEquals(URL + "/home", Site.homeUrl);
        assertEquals("m", Site.getMessagingModuleId());
    }

    @Test
    public void siteInfoNeedsTitleAndDefaultsHomeToRootServer() throws Exception {
        go(URL);
        Site.homeUrl = "h1";
        Site.putPreference("SiteInfo", "{\"homeURL\":\"h2\"}");
        new Site(URL);
        assertEquals("h1", Site.homeUrl);
        Site.putPreference("SiteInfo", "{\"title\":\"X\"}");
        new Site(URL);
        assertEquals("X", Site.siteTitle);
        assertEquals("http://localhost:8080/", Site.homeUrl);
    }

    @Test
    public void switchSiteFallsBackToRootServer() {
        global().edit().putString("LastRootServer", "http://root:1/r/").commit();
        // A null entry falls back to LastRootServer, and the base URL loses its trailing slash.
        assertTrue(Site.switchSite(new SiteEntry(null)));
        assertEquals("http://root:1/r", Site.baseUrl);
        Site.resetToRootServer();
        // resetToRootServer removes the stored root server, so the site id then comes from the
        // default root server.
        assertFalse(global().contains("LastRootServer"));
        assertEquals("localhost-8080", Site.siteId);
        // An empty URL fails: switchSite returns false and no site stays installed.
        assertFalse(go(""));
        assertNull(Site.siteId);
    }

    @Test
    public void launchRestoresStoredStateAndAppliesTheme() {
        Site.siteTitle = "T";
        go("http://localhost:1/s");
        Site.putPreference("LastKnownSiteConfigAPIHash", "h");
        put("SiteTheme", "h", THEME);
        put("NavigationGroupLinks", "h", LINKS);
        put("LastKnownSiteHomeHasNavigation", "h", "\"true\"");
        put("NavigationMenu", "n", MENU);
        put("UserMenu", "u", MENU);
        Site.putPreference("LastKnownUnreadMessageCount", "3");
        Site.putPreference("MessagingModuleId", "msg");
        // Clears the in-memory fields but keeps the stored preferences, so building the activity
        // must restore everything from the store.
        TestSupport.resetSite();
        Toolbar toolbar = Robolectric.buildActivity(ModuleActivity.class).setup().get().getToolbar();
        // Stored colours gain full alpha when parsed: "#112233" becomes 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) toolbar.getBackground()).getColor());
        ArrayList<View> title = new ArrayList<>();
        // The toolbar title view is found by the text "T" saved in SiteInfo.
        toolbar.findViewsWithText(title, "T", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(0xFF445566, ((TextView) title.get(0)).getCurrentTextColor());
        assertEquals("/news", Site.navigationGroupLinks.get("news").url);
        assertEquals("true", Site.siteHasHomeNavigation);
        assertEquals("/x", Site.navigationMenu.items.get(0).url);
        assertEquals(3, Site.getUnreadMessageCount());
        assertEquals("msg", Site.messagingModuleId);
    }

    @Test
    public void restoreStateRejectsEntriesOfAnotherHash() {
        go(URL);
        // The current hash is "new", so entries stored under "old" do not match.
        Site.putPreference("LastKnownSiteConfigAPIHash", "new");
        put("SiteTheme", "old", THEME);
        put("NavigationGroupLinks", "old", LINKS);
        put("LastKnownSiteHomeHasNavigation", "old", "\"true\"");
        put("NavigationMenu", "n", "{}");
        put("UserMenu", "u", "{}");
        Site.putPreference("LastKnownUnreadMessageCount", "x");
        Site.restoreState();
        assertNull(Site.siteTheme);
        assertNull(Site.navigationGroupLinks);
        assertNull(Site.siteHasHomeNavigation);
        // Mismatched theme and links are also deleted from the store, while the stale
        // home-navigation entry is kept on disk but not loaded.
        assertNull(Site.getPreference("SiteTheme", null));
        assertNull(Site.getPreference("NavigationGroupLinks", null));
        assertNotNull(Site.getPreference("LastKnownSiteHomeHasNavigation", null));
        // With the same "{}" body, the navigation hash is kept and the user hash stays null.
        assertEquals("n", Site.navigationMenuHash);
        assertNull(Site.userMenuHash);
        // The non-numeric count "x" yields -1.
        assertEquals(-1, Site.getUnreadMessageCount());
    }

    @Test
    public void withoutHashAnyKeyPasses() {
        // With no LastKnownSiteConfigAPIHash stored, the entry under "old" is accepted and left in
        // the store.
        go(URL);
        put("SiteTheme", "old", THEME);
        // "{}" has no entry under any hash, so the home-navigation flag stays null.
        Site.putPreference("LastKnownSiteHomeHasNavigation", "{}");
        Site.restoreState();
        assertEquals(Integer.valueOf(0xFF112233), Site.siteTheme.navbarBackgroundColor);
        assertTrue(Site.getPreference("SiteTheme", null).startsWith("{\"old\""));
        assertNull(Site.siteHasHomeNavigation);
    }

    @Test
    public void legacyRestoreChecksInMemoryStateHash() {
        // With ModernApi false, restore reads the Legacy keys and checks them against the hash set
        // by setStateHash, not a stored one.
        global().edit().putBoolean("ModernApi", false).commit();
        AppFlags.skipRefresh = true;
        go(URL);
        Site.setStateHash("s");
        put("LegacySiteTheme", "old", THEME);
        put("LegacyNavigationGroupLinks", "s", "[{\"id\":\"news\",\"title\":\"News\",\"url\":\"/news\"}]");
        put("LastKnownLegacySiteHomeHasNavigation", "s", "\"false\"");
        Site.putPreference("LastKnownUnreadMessageCount", "3");
        Site.restoreState();
        assertNull(Site.siteTheme);
        // The theme under "old" does not match "s", so it is dropped from memory and deleted from
        // the store.
        assertNull(Site.getPreference("LegacySiteTheme", null));
        assertEquals("/news", Site.navigationGroupLinks.get("news").url);
        assertEquals("false", Site.siteHasHomeNavigation);
        // In this path the stored count of 3 is not restored, and the state hash is never written
        // to the store.
        assertEquals(-1, Site.getUnreadMessageCount());
        assertNull(Site.getPreference("LastKnownStateHash", null));
    }

    @Test
    public void matchesHomeUrlFollowsItsRules() {
        Site.homeUrl = "http://host/news/index?a=1";
        assertTrue(Site.matchesHomeUrl("http://host/news/index?b=2"));
        assertTrue(Site.matchesHomeUrl("http://elsewhere/news"));
        assertFalse(Site.matchesHomeUrl("http://host/news/item"));
        assertFalse(Site.matchesHomeUrl("http://host/other"));
        assertFalse(Site.matchesHomeUrl(null));
        Site.homeUrl = "http://host/";
        // With a root-only home URL, /news does not match.
        assertFalse(Site.matchesHomeUrl("http://host/news"));
    }

    @Test
    public void emptyBaseUrlClearsStateAndThrows() throws Exception {
        go(URL);
        Site.siteTheme = new SiteTheme();
        Site.addMenuListener(new Listener());
        new Site(null);
        Site.setBaseUrl(URL + "/");
        // Neither a null constructor argument nor a valid base URL clears the theme.
        assertNotNull(Site.siteTheme);
        // Both the empty string and null must throw, and each clears siteId, the theme and the
        // listeners.
        for (String url : new String[] {"", null}) {
            try {
                Site.setBaseUrl(url);
                fail();
            } catch (MalformedURLException expected) {
            }
        }
        assertNull(Site.siteId);
        assertNull(Site.siteTheme);
        assertTrue(Site.menuListeners.isEmpty());
    }

    @Test
    public void menuListenersGetCurrentAndLaterMenus() {
        go(URL);
        put("NavigationMenu", "n", MENU);
        Listener listener = new Listener();
        Site.addMenuListener(listener);
        Site.addMenuListener(listener);
        MenuData user = new MenuData();
        Site.setUserMenu(user);
        Site.setNavigationMenu(null);
        go("http://other");
        Site.setNavigationMenu(user);
        // Four deliveries in all: index 0 is the stored navigation menu, index 1 is null, and
        // index 3 is the object passed last.
        assertEquals(4, listener.menus.size());
        assertEquals("/x", listener.menus.get(0).items.get(0).url);
        assertNull(listener.menus.get(1));
        assertSame(user, listener.menus.get(3));
    }

    @Test
    public void homeUrlResolvesThroughLookup() {
        go(URL);
        // A relative path resolves against the base URL. The value "foo:bar" leaves the previous
        // home URL in place, and an empty string clears it.
        Site.setHomeUrl("news/index");
        assertEquals(URL + "/news/index", Site.homeUrl);
        Site.setHomeUrl("foo:bar");
        assertEquals(URL + "/news/index", Site.homeUrl);
        Site.setHomeUrl("");
        assertNull(Site.homeUrl);
    }

    @Test
    public void navbarImageResolvesThroughLookup() {
        go(URL);
        // The image path resolves against the base URL.
        Site.putPreference("navbarImage", "img/logo.png");
        assertEquals(URL + "/img/logo.png", Site.getNavbarImage().getUrl());
        // Changing the preference afterwards does not change the URL already resolved.
        Site.putPreference("navbarImage", "other.png");
        assertEquals(URL + "/img/logo.png", Site.getNavbarImage().getUrl());
        go("http://other");
        // After switching to a site without this preference, no image is returned.
        assertNull(Site.getNavbarImage());
    }

    private static class Listener implements Site.MenuListener {
        /**
         * Both callbacks add to one list, so arrival order across navigation and user updates is
         * kept.
         */
        final List<MenuData> menus = new ArrayList<>();

        public void navigationMenuUpdate(MenuData menu) {
            menus.add(menu);
        }

        public void userMenuUpdate(MenuData menu) {
            menus.add(menu);
        }
    }
}
