package server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import app.core.R;
import app.site.Site;

import modolabs.kurogo.activity.ModuleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for an Android device: starts the stand-in site server (stubs/site.json, port 8080, the
 * root_server_url setting) and launches ModuleActivity under Robolectric, then prints what its
 * screen shows. Run it with the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String siteFile = System.getProperty("site", "stubs/site.json");
        HttpServer server = SiteServer.start(Paths.get(siteFile), Integer.getInteger("port", 8080));
        try {
            ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
            Toolbar toolbar = activity.getToolbar();
            // Let the server's answers arrive: the title, then both menus.
            for (int i = 0; i < 100 && (Site.navigationMenu == null || Site.userMenu == null
                    || Site.homeUrl == null || !toolbar.getTitle().equals(Site.siteTitle)); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();

            StringBuilder items = new StringBuilder();
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
            }
            WebView webView = activity.findViewById(R.id.web_view);
            System.out.println("Toolbar title: " + toolbar.getTitle());
            System.out.println("Toolbar menu:  " + items);
            System.out.println("URL loaded:    " + shadowOf(webView).getLastLoadedUrl());
        } finally {
            server.stop(0);
        }
    }
}
