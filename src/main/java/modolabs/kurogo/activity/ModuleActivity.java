package modolabs.kurogo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import app.core.R;
import app.core.error.BridgeError;
import app.core.menu.model.MenuData;
import app.core.menu.model.NavigationGroupLink;
import app.core.settings.AppSettings;
import app.core.site.SiteEntry;
import app.core.sites.lookup.SiteLookup;
import app.core.tasks.RegisterTask;
import app.core.util.PermissionHelper;
import app.site.Site;
import app.ui.loader.LoaderSnackbar;
import app.webbridge.handler.CalendarEventHandler;
import app.webbridge.handler.CapabilitiesHandler;
import app.webbridge.handler.ContactHandler;
import app.webbridge.handler.DialogHandler;
import app.webbridge.handler.GeolocationHandler;
import app.webbridge.handler.PluginHandler;
import app.webbridge.handler.ShareHandler;
import app.webbridge.handler.UnsupportedBridgeHandler;
import app.webbridge.handler.WebBridgeHandler;

import modolabs.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Shows the site in a WebView under a toolbar that carries the site's menus, and answers the
 * page's webbridge:// requests.
 */
public class ModuleActivity extends AppCompatActivity implements Site.MenuListener {
    private static final String BRIDGE_SCHEME = "webbridge://";

    /**
     * Handlers started since the last onStop; onStop stops them and drops them.
     */
    private final List<WebBridgeHandler> handlers = new ArrayList<WebBridgeHandler>();
    /**
     * Maps a request code to the handler waiting for that activity's result; the entry is removed
     * when its result arrives.
     */
    private final SparseArray<WebBridgeHandler> resultHandlers = new SparseArray<WebBridgeHandler>();
    /**
     * Volatile because the menu callbacks may run on fetch threads, while refreshNavigation reads
     * both menus on the UI thread.
     */
    private volatile MenuData navigationMenu;
    private volatile MenuData userMenu;
    private Toolbar toolbar;
    private WebView webView;
    private LoaderSnackbar loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module);
        toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BridgeClient());
        // Stays until dismissed: it is shown on each page start and hidden on each page finish.
        loader = LoaderSnackbar.create((ViewGroup) webView.getParent(), Snackbar.LENGTH_INDEFINITE);

        String url = AppSettings.getGlobalPreferences().getString("LastBaseUrl", null);
        if (url == null) {
            url = KurogoApplication.getRootServerUrl();
        }
        // SiteLookup.find gives null for an empty or unresolvable URL, and that null is passed to
        // switchSite as it is.
        Site.switchSite(SiteLookup.find(url));
        Site.restoreState();
        // The listener is added before RegisterTask starts, because the hashes it reports can lead
        // to menu fetches.
        Site.addMenuListener(this);
        // Registration runs on its own thread, so the page loads without waiting for it.
        new RegisterTask(this, "register").start();

        toolbar.setTitle(Site.siteTitle);
        loadHome();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Loads the site's home URL, or its base URL when it has none.
     */
    public void loadHome() {
        // RefreshTask calls this again after it updates the home URL.
        webView.loadUrl(Site.homeUrl != null ? Site.homeUrl : Site.baseUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The calendar and share handlers ask for a reload when their screen returns.
        if (Boolean.TRUE.equals(toolbar.getTag(R.string.refresh))) {
            // The tag is cleared first, so one request gives exactly one reload.
            toolbar.setTag(R.string.refresh, null);
            webView.reload();
        }
    }

    @Override
    protected void onStop() {
        // Every handler started since the last stop gets onStop, then the list is emptied, so each
        // is stopped at most once.
        for (WebBridgeHandler handler : handlers) {
            handler.onStop();
        }
        handlers.clear();
        super.onStop();
    }

    /**
     * Answers the page's request: webbridge.handleResponse(id, data or null, error or null).
     */
    public void sendBridgeResponse(int callbackId, JSONObject data, BridgeError error) {
        // data and error are inlined as JSON literals, e.g. callback 5 with {"button":1} gives
        // webbridge.handleResponse(5, {"button":1}, null).
        final String script = "webbridge.handleResponse(" + callbackId + ", "
                + (data == null ? "null" : data.toString()) + ", "
                + (error == null ? "null" : error.toJson().toString()) + ")";
        // WebView calls must run on the UI thread, and this method may be called from any thread.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * The activity's result goes to the handler's onResult.
     */
    public void startActivityForHandler(Intent intent, WebBridgeHandler handler, int requestCode) {
        // The handler is stored before the activity starts, so its result finds it; a reused
        // request code replaces the earlier handler.
        resultHandlers.put(requestCode, handler);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WebBridgeHandler handler = resultHandlers.get(requestCode);
        if (handler != null) {
            // The entry is removed before onResult, so each request code is answered only once.
            resultHandlers.remove(requestCode);
            handler.onResult(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every answer is forwarded, and PermissionHelper ignores request codes other than its
        // own.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void handleBridgeRequest(String url) {
        SiteEntry request = new SiteEntry(url);
        String host = Uri.parse(url).getHost();
        WebBridgeHandler handler;
        if ("dialog".equals(host)) {
            handler = new DialogHandler(request, this);
        } else if ("geolocation".equals(host)) {
            handler = new GeolocationHandler(request, this);
        } else if ("calendar".equals(host)) {
            handler = new CalendarEventHandler(request, this);
        } else if ("contacts".equals(host)) {
            handler = new ContactHandler(request, this);
        } else if ("share".equals(host)) {
            handler = new ShareHandler(request, this);
        } else if ("plugin".equals(host)) {
            handler = new PluginHandler(request, this);
        } else if ("capabilities".equals(host)) {
            handler = new CapabilitiesHandler(request, this);
        } else {
            // Any other host, or none at all, gets the unsupported handler, so every request gets
            // a handler.
            handler = new UnsupportedBridgeHandler(request, this);
        }
        handlers.add(handler);
        handler.execute();
    }

    @Override
    public void navigationMenuUpdate(MenuData menu) {
        navigationMenu = menu;
        refreshNavigation();
    }

    @Override
    public void userMenuUpdate(MenuData menu) {
        userMenu = menu;
        refreshNavigation();
    }

    /**
     * Rebuilds the toolbar menu: the navigation menu's items, left out on a home page that has
     * its own navigation, then the user menu's.
     */
    public void refreshNavigation() {
        runOnUiThread(() -> {
            // Navigation items are hidden only when the shown page matches the home URL and the
            // site's flag is the text "true".
            boolean homeNavigation = Site.matchesHomeUrl(webView.getUrl())
                    && "true".equals(Site.getSiteHasHomeNavigation());
            android.view.Menu menu = toolbar.getMenu();
            // The menu is cleared and rebuilt whole, so repeated calls never duplicate items.
            menu.clear();
            if (!homeNavigation) {
                addItems(menu, navigationMenu);
            }
            addItems(menu, userMenu);
        });
    }

    private void addItems(android.view.Menu menu, MenuData data) {
        if (data == null) {
            return;
        }
        for (final NavigationGroupLink link : data.items) {
            menu.add(link.title).setOnMenuItemClickListener(item -> {
                // The URL is resolved against the current site when the item is tapped; a URL that
                // cannot be resolved does nothing.
                SiteEntry entry = SiteLookup.find(link.url);
                if (entry != null) {
                    webView.loadUrl(entry.getUrl());
                }
                return true;
            });
        }
    }

    private class BridgeClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(BRIDGE_SCHEME)) {
                handleBridgeRequest(url);
                // Returning true keeps the WebView from loading the bridge URL; any other URL
                // loads normally.
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loader.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loader.dismiss();
            // Rebuilt after each page, so the home-navigation rule follows the URL now shown.
            refreshNavigation();
        }
    }
}
