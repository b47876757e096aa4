/*
 * Shared helpers for Robolectric tests. resetSite puts Site's static fields back before an
 * activity is built. startServer starts SiteServer and points LastRootServer at it. await polls a
 * condition while draining the main looper, so results posted from background threads get run.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import app.core.settings.AppSettings;
import app.core.tasks.AppFlags;
import app.site.Site;

import server.SiteServer;

/**
 * Site's state is static and outlives a test under Robolectric: tests start with resetSite().
 */
public final class TestSupport {
    private TestSupport() {}

    public static void resetSite() {
        // A test may set this flag to true, so it goes back to false here.
        AppFlags.skipRefresh = false;
        try {
            // An empty base URL throws MalformedURLException after clearing siteId, the theme and
            // the menu listeners, as SiteTest shows, so the exception is expected and ignored.
            Site.setBaseUrl("");
        } catch (MalformedURLException expected) {
        }
        Site.siteTitle = "";
        Site.messagingModuleId = null;
        Site.navbarImage = null;
    }

    /** The stand-in server on a free port, set as the app's root server. */
    public static HttpServer startServer(Path siteFile) throws IOException {
        // Port 0 lets the system choose a free port, and the real port is read back from the
        // server address to build the URL. commit writes synchronously, so the preference is
        // stored before the next activity reads it.
        HttpServer server = SiteServer.start(siteFile, 0);
        AppSettings.getGlobalPreferences().edit()
                .putString("LastRootServer", "http://localhost:" + server.getAddress().getPort() + "/").commit();
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit, and each round idles the main looper so work
        // posted by background threads runs. The final assert checks again, so a timeout fails the
        // test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
