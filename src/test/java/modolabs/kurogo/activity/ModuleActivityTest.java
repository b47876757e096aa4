/*
 * Robolectric tests of ModuleActivity's start-up against a local site server, and of the busy
 * indicator shown while a page loads. The start helper writes a site file with a given title and
 * builds the activity. It then waits until the toolbar shows that title and the web view has
 * loaded a URL ending in /home.
 */
package modolabs.kurogo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.TestSupport;
import app.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetSite();
    }

    private static ModuleActivity start(String title, Path siteFile) throws Exception {
        // stubs/site.json is the template. Only its "Example Campus" title is replaced, so each
        // start serves a title of its own.
        String site = new String(Files.readAllBytes(Paths.get("stubs/site.json")), "UTF-8");
        Files.write(siteFile, site.replace("Example Campus", title).getBytes("UTF-8"));
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        // Loading is asynchronous, so the helper waits for both the title and the /home load
        // rather than asserting at once.
        TestSupport.await(() -> title.equals(String.valueOf(activity.getToolbar().getTitle()))
                && String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith("/home"));
        return activity;
    }

    @Test
    public void startShowsTheSiteOfTheServer() throws Exception {
        // The temp file starts empty, and start() fills it before any activity is built.
        Path siteFile = Files.createTempFile("site", ".json");
        HttpServer server = TestSupport.startServer(siteFile);
        try {
            String root = "http://localhost:" + server.getAddress().getPort();
            ModuleActivity activity = start("First", siteFile);
            WebView webView = activity.findViewById(R.id.web_view);
            assertEquals(root + "/home", shadowOf(webView).getLastLoadedUrl());

            // started again after the title is edited: the new title shows
            TestSupport.resetSite();
            // The same file is rewritten with a new title, and the helper's wait shows that the
            // second activity displays it.
            start("Second", siteFile);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loaderRunsWhileAPageLoads() {
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageStarted(webView, "http://localhost/page", null);
        // Idling the main looper runs the work posted by the client before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView busyBox = activity.findViewById(R.id.snack_busyBox);
        AnimationDrawable frames = (AnimationDrawable) busyBox.getDrawable();
        assertTrue(busyBox.isShown() && frames.isRunning() && frames.getNumberOfFrames() > 1);

        client.onPageFinished(webView, "http://localhost/page");
        shadowOf(Looper.getMainLooper()).idle();
        // Once the page finishes, the busy box is removed from the layout, not just hidden, so the
        // lookup gives null.
        assertNull(activity.findViewById(R.id.snack_busyBox));
    }
}
