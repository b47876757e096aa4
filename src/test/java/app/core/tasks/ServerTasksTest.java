/*
 * End-to-end tests of the server tasks against a local HTTP server that serves a temporary copy of
 * stubs/site.json. Each test launches ModuleActivity, waits for the task threads to end and for
 * the stub's title to appear, then checks toolbar items, hash-keyed site preferences and Site's
 * static fields. Some tests edit the served copy and relaunch to see what is fetched again. The
 * failure test swaps the handler for broken JSON, then stops the server, and expects only error
 * logs and unchanged preferences.
 */
package app.core.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import app.TestSupport;
import app.core.menu.model.MenuData;
import app.core.settings.AppSettings;
import app.site.Site;

import modolabs.kurogo.activity.ModuleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
    private Path site;
    private HttpServer server;
    private ModuleActivity activity;

    @Before
    public void launch() throws Exception {
        // A temporary copy lets edit() rewrite the served site without touching the stub file.
        site = Files.createTempFile("site", ".json");
        Files.copy(Paths.get("stubs/site.json"), site, StandardCopyOption.REPLACE_EXISTING);
        server = TestSupport.startServer(site);
        // relaunch resets Site first, and setup runs the activity from create through visible.
        activity = relaunch().setup().get();
        settle();
        awaitTitle(activity, "Example Campus");
    }

    @After
    public void stop() throws Exception {
        // Waits for the task threads and the looper before the server stops, so no request from
        // this test is still in flight when it goes down.
        settle();
        server.stop(0);
    }

    private static ActivityController<ModuleActivity> relaunch() {
        TestSupport.resetSite();
        return Robolectric.buildActivity(ModuleActivity.class);
    }

    private static boolean busy() {
        // Tasks are recognised only by thread name: MenuFetchTask matches as a prefix and the
        // others must match exactly. A task thread with any other name is not waited for.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName()
                .matches("RegisterTask|MenuFetchTask.*|NavigationLinksParser|UserConfigTask"));
    }

    private static void settle() throws InterruptedException {
        // Both parts are needed, because a thread may have ended while its result is still queued
        // on the main looper.
        TestSupport.await(() -> !busy() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static void awaitTitle(ModuleActivity a, String title) throws InterruptedException {
        TestSupport.await(() -> title.equals(String.valueOf(a.getToolbar().getTitle())));
    }

    private static String items(ModuleActivity a) {
        Menu menu = a.getToolbar().getMenu();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            s.append(menu.getItem(i).getTitle()).append(' ');
        }
        return s.toString().trim();
    }

    private static SharedPreferences prefs() {
        return AppSettings.getSitePreferences(Site.siteId);
    }

    private static String pref(String key) {
        return prefs().getString(key, null);
    }

    private void edit(String... pairs) throws Exception {
        String text = new String(Files.readAllBytes(site));
        // Arguments come as (old, new) pairs applied in order, and each pair replaces every
        // occurrence in the file.
        for (int i = 0; i < pairs.length; i += 2) {
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Files.write(site, text.getBytes());
    }

    @Test
    public void registerStoresBothMenusUnderTheirHashesForTheToolbar() {
        assertEquals("News Events Messages", items(activity));
        // The stored menu is a JSON object keyed by the menu's current hash, which restoreState
        // compares on the next launch.
        assertTrue(pref("NavigationMenu").startsWith("{\"" + Site.navigationMenuHash + "\":{\"items\""));
        assertTrue(pref("UserMenu").startsWith("{\"" + Site.userMenuHash + "\":{\"items\""));
    }

    @Test
    public void siteConfigThemesToolbarAndStoresLinksAndHomeNavigation() {
        // The toolbar background comes from the theme in the site config.
        assertEquals(Color.parseColor("#1A237E"), ((ColorDrawable) activity.getToolbar().getBackground()).getColor());
        String hash = Site.siteConfigApiHash;
        assertTrue(pref("NavigationGroupLinks").startsWith("{\"" + hash + "\":{\"news\":"));
        assertEquals("[news, map]", Site.navigationGroupLinks.keySet().toString());
        // The home-navigation flag is stored as the string "false", keyed by the site config hash.
        assertEquals("{\"" + hash + "\":\"false\"}", pref("LastKnownSiteHomeHasNavigation"));
    }

    @Test
    public void userConfigStoresUnreadCountAndMessagingModule() {
        assertEquals(2, Site.getUnreadMessageCount());
        assertEquals("2", pref("LastKnownUnreadMessageCount"));
        assertEquals("messages", pref("MessagingModuleId"));
    }

    @Test
    public void relaunchWithUnchangedSiteRestoresMenusAndFetchesNone() throws Exception {
        ModuleActivity again = relaunch().setup().get();
        MenuData navigation = Site.navigationMenu;
        MenuData user = Site.userMenu;
        settle();
        // Same instances means the relaunch restored both menus and no fetch replaced them.
        assertSame(navigation, Site.navigationMenu);
        assertSame(user, Site.userMenu);
        assertEquals("News Events Messages", items(again));
    }

    @Test
    public void editedSiteRefetchesOnlyNavigationClearsCacheAndRefreshes() throws Exception {
        // A file under cacheDir/module lets the test see whether the module cache is cleared after
        // the site changes.
        File cached = new File(activity.getCacheDir(), "module/page");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        // Renames one navigation item and the site title in the served JSON and leaves the user
        // menu unchanged.
        edit("Events", "Sports", "Example Campus", "Edited Campus");
        // Only create runs here; start and resume wait until the register answer is in.
        ActivityController<ModuleActivity> next = relaunch().create();
        MenuData user = Site.userMenu;
        // the register answer arrives before the new activity is resumed
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joins every thread named RegisterTask; if none is running, the loop simply passes.
            if (t.getName().equals("RegisterTask")) {
                t.join();
            }
        }
        ModuleActivity again = next.start().postCreate(null).resume().visible().get();
        awaitTitle(again, "Edited Campus");
        settle();
        assertEquals("News Sports Messages", items(again));
        // The user menu object is unchanged, so only the navigation menu was fetched again.
        assertSame(user, Site.userMenu);
        // The whole module directory is gone, not only the file inside it.
        assertFalse(cached.getParentFile().exists());
    }

    @Test
    public void badJsonOrServerDownIsLoggedAndKeepsState() throws Exception {
        Map<String, ?> stored = prefs().getAll();
        server.removeContext("/");
        // Every path now answers 200 with the four-byte body "{bad", which matches the declared
        // length.
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("{bad".getBytes());
            x.close();
        });
        new RegisterTask(activity, "register").start();
        new MenuFetchTask("navigation").start();
        new MenuFetchTask("user").start();
        new NavigationLinksParser().start();
        new UserConfigTask().start();
        new RefreshTask(activity).execute();
        // Six requests are made, so six ApiRequest log entries mark that all of them have
        // finished.
        TestSupport.await(() -> ShadowLog.getLogsForTag("ApiRequest").size() == 6);
        // With the server stopped, the next register call cannot connect, which gives the seventh
        // entry.
        server.stop(0);
        new RegisterTask(activity, "register").start();
        TestSupport.await(() -> ShadowLog.getLogsForTag("ApiRequest").size() == 7);
        settle();
        assertTrue(ShadowLog.getLogsForTag("ApiRequest").stream().allMatch(l -> l.type == Log.ERROR));
        // The preferences map equals the snapshot taken before the failures, so nothing was
        // written or removed.
        assertEquals(stored, prefs().getAll());
        assertEquals("News Events Messages", items(activity));
        assertEquals("Example Campus", String.valueOf(activity.getToolbar().getTitle()));
    }
}
