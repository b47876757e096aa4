package app.webbridge.handler;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.ArrayList;

import app.TestSupport;
import app.core.R;
import app.core.dialog.ActionSheetDialog;
import app.core.settings.AppSettings;

import modolabs.kurogo.activity.ModuleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class DialogGeolocationTest {
    /**
     * A high-accuracy watch with a 2000 ms timeout that answers on callback 2; AT is the answer
     * for the 1.5/2.5 position built by fix().
     */
    private static final String WATCH = "geolocation/watch?enableHighAccuracy=true&timeout=2000&statusCallback=2";
    private static final String AT = "webbridge.handleResponse(2, {\"latitude\":1.5,\"longitude\":2.5}, null)";
    private ModuleActivity a;
    private WebView web;
    private ShadowLocationManager lm;

    @Before
    public void setUp() {
        TestSupport.resetSite();
        // Points the root server at localhost port 1, so the activity launches against that URL.
        AppSettings.getGlobalPreferences().edit().putString("LastRootServer", "http://localhost:1/").commit();
        GeolocationHandler.watching = false;
        GeolocationHandler.locationReceived = false;
        start();
    }

    private void start() {
        a = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        web = a.findViewById(R.id.web_view);
        lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
    }

    private void send(String url) {
        // Calls the client directly, as if the page had navigated, then runs whatever is due now.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "webbridge://" + url);
        idle(0);
    }

    private void idle(long ms) {
        // idleFor advances the looper clock, so delayed timeouts fire only once that much time has
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String js() {
        // Only the last script is kept; null means nothing has been sent yet.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private String answer(String button) {
        return "webbridge.handleResponse(1, {\"button\":" + button + "}, null)";
    }

    private AlertDialog alert(String url) {
        send(url);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle(0);
        // Every click must also dismiss the dialog.
        assertFalse(d.isShowing());
    }

    private View find(Dialog d, String text) {
        ArrayList<View> views = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.isEmpty() ? null : views.get(0);
    }

    private Location fix(float accuracy, long age) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(1.5);
        l.setLongitude(2.5);
        l.setAccuracy(accuracy);
        // The age is subtracted from now, so fix(10, 61000) is 61 s old.
        l.setTime(System.currentTimeMillis() - age);
        return l;
    }

    @Test
    public void alertButtonsAnswerThePage() {
        send("dialog/confirm?message=M&statusCallback=1");
        // A confirm with no button titles shows no dialog and sends no answer.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(js());
        String url = "dialog/alert?title=T&message=M&otherButtonTitles=OK&statusCallback=1";
        click(alert(url), AlertDialog.BUTTON_POSITIVE);
        // With only "OK", positive answers "0" (the index of the first other button) and negative
        // answers "Cancel".
        assertEquals(answer("\"0\""), js());
        click(alert(url), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(answer("\"Cancel\""), js());
        url = "dialog/alert?otherButtonTitles=OK&destructiveButtonTitle=Del&cancelButtonTitle=No&statusCallback=1";
        click(alert(url), AlertDialog.BUTTON_POSITIVE);
        // With destructive and cancel titles: positive answers "destructive", neutral answers "0",
        // and negative answers the cancel title "No".
        assertEquals(answer("\"destructive\""), js());
        click(alert(url), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(answer("\"0\""), js());
        click(alert(url), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(answer("\"No\""), js());
    }

    @Test
    public void severalButtonsWithoutMessageAreListItems() {
        AlertDialog d = alert("dialog/action?title=T&otherButtonTitles=A,B,C&statusCallback=1");
        ListView list = d.getListView();
        assertEquals(3, list.getAdapter().getCount());
        // Three titles with no message become list items, and tapping position 2 answers with the
        // bare number 2.
        list.performItemClick(null, 2, 2);
        idle(0);
        assertEquals(answer("2"), js());
        assertFalse(d.isShowing());
    }

    @Test
    public void severalButtonsWithMessageUseTheActionSheet() {
        // With a message, the choices go to the ActionSheetDialog fragment. An empty cancel title
        // still shows "Cancel", which answers "Cancel" in quotes, while "Blue" answers its index
        // 1.
        String url = "dialog/action?message=Hello there&otherButtonTitles=Red,Blue&cancelButtonTitle=&statusCallback=1";
        for (String[] tap : new String[][] {{"Blue", "1"}, {"Cancel", "\"Cancel\""}}) {
            send(url);
            DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(ActionSheetDialog.TAG);
            for (String text : new String[] {"Hello there", "Red", "Blue", "Cancel"}) {
                assertNotNull(text, find(sheet.getDialog(), text));
            }
            find(sheet.getDialog(), tap[0]).performClick();
            idle(0);
            assertEquals(answer(tap[1]), js());
            // The fragment is removed after each tap, so the next round can open it again.
            assertNull(a.getSupportFragmentManager().findFragmentByTag(ActionSheetDialog.TAG));
        }
    }

    @Test
    public void watchSendsCachedThenLiveFixesUntilUnwatched() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        lm.setLastKnownLocation(GPS_PROVIDER, fix(50, 0));
        send(WATCH);
        // The cached fix with accuracy 50 is answered at once.
        assertEquals(AT, js());
        Location live = fix(5, 0);
        live.setLatitude(3.5);
        lm.simulateLocation(live);
        idle(2500);
        // The live fix with accuracy 5 and latitude 3.5 replaces it, and no dialog is shown.
        assertEquals(AT.replace("1.5", "3.5"), js());
        assertNull(ShadowDialog.getLatestDialog());
        send("geolocation/unwatch?statusCallback=3");
        assertEquals("webbridge.handleResponse(3, null, null)", js());
        lm.simulateLocation(fix(5, 0));
        idle(0);
        // After unwatch answers on callback 3, later fixes send nothing, so the unwatch answer is
        // still the last script.
        assertEquals("webbridge.handleResponse(3, null, null)", js());
    }

    @Test
    public void watchTimesOutWithoutAGoodFreshFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Neither the GPS fix with accuracy 150 nor the 61 s old network fix is answered in
        // high-accuracy mode.
        lm.setLastKnownLocation(GPS_PROVIDER, fix(150, 0));
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(10, 61000));
        send(WATCH);
        idle(1900);
        assertNull(js());
        idle(100);
        // At 2000 ms an error with code 253 is sent, the timeout dialog shows, and watching is
        // turned off.
        assertTrue(js().startsWith("webbridge.handleResponse(2, null, {\"code\":253"));
        assertNotNull(find(ShadowDialog.getLatestDialog(), a.getString(R.string.error_geolocation_timeout)));
        assertFalse(GeolocationHandler.watching);
        // Without high accuracy, a cached fix is answered at once.
        send(WATCH.replace("enableHighAccuracy=true&", ""));
        assertEquals(AT, js());
    }

    @Test
    public void watchTimeoutMayBeFractional() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        send(WATCH.replace("2000", "500.5"));
        // After 500 ms the timeout has already fired, so the fraction does not carry it past 500.
        idle(500);
        assertTrue(js().startsWith("webbridge.handleResponse(2, null, {\"code\":253"));
    }

    @Test
    public void missingPermissionIsAskedFor() {
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            start(); // an activity answers one permission request at a time
            lm.setLastKnownLocation(GPS_PROVIDER, fix(50, 0));
            send(WATCH);
            // A missing permission triggers a request for fine location, and nothing is answered
            // until the result arrives.
            PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, r.requestedPermissions);
            assertNull(js());
            if (result == PackageManager.PERMISSION_GRANTED) {
                // The grant is applied to the application before the result is delivered, so the
                // two agree.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
            }
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {result});
            idle(0);
            if (result == PackageManager.PERMISSION_DENIED) {
                // A denial answers with an error of code 254.
                assertTrue(js().startsWith("webbridge.handleResponse(2, null, {\"code\":254"));
            }
        }
        // After the granted round, the cached fix is sent.
        assertEquals(AT, js());
    }

    @Test
    public void locationOffShowsDialogThatAnswersDenied() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        lm.setLastKnownLocation(GPS_PROVIDER, fix(50, 0));
        lm.setLocationEnabled(false);
        // With location off, a dialog titled location_disabled_title appears instead of an answer.
        AlertDialog d = alert(WATCH);
        assertNotNull(find(d, a.getString(R.string.location_disabled_title)));
        assertNull(js());
        click(d, AlertDialog.BUTTON_POSITIVE);
        // Only the positive button sends the answer, an error with code 254.
        assertTrue(js().startsWith("webbridge.handleResponse(2, null, {\"code\":254"));
    }
}
