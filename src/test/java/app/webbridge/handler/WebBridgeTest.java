package app.webbridge.handler;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME;
import static android.provider.CalendarContract.EXTRA_EVENT_END_TIME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.Intents.Insert;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

import app.TestSupport;
import app.core.R;
import app.core.plugin.WebBridgePlugin;
import app.core.registry.PluginRegistry;
import app.core.settings.AppSettings;

import modolabs.kurogo.activity.ModuleActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * Plugin activity for the tests. Its static supportedCapabilities map is what the capabilities
     * host reports: NaN is answered as JSON null, and the LinkedHashMap keeps the key order that
     * the expected string relies on.
     */
    public static class Plug extends Activity {
        public static Map<String, Object> supportedCapabilities() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("scan", true);
            m.put("bad", Double.NaN);
            return m;
        }
    }

    private ActivityController<ModuleActivity> ctl;
    private ModuleActivity a;
    private WebView web;

    @Before
    public void setUp() {
        TestSupport.resetSite();
        // Stored before buildActivity, so the activity created by setup() already finds it.
        AppSettings.getGlobalPreferences().edit().putString("LastRootServer", "http://localhost:1/").commit();
        ctl = Robolectric.buildActivity(ModuleActivity.class).setup();
        a = ctl.get();
        web = a.findViewById(R.id.web_view);
    }

    private void send(String s) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "webbridge://" + s));
    }

    private Intent started() {
        // Takes and removes the next intent started for a result, so each call sees a new intent.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private void result(Intent i, int code, Intent data) {
        // Delivers the code and data as the result of the request that started i; this is what
        // makes the handler answer.
        shadowOf(a).receiveResult(i, code, data);
    }

    // [callbackId, data, error] of the last webbridge.handleResponse(...)
    private JSONArray res() throws Exception {
        // Only the last evaluated script is seen, and it stays null while nothing was evaluated,
        // which some tests use to prove that no answer was sent.
        String s = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(s.startsWith("webbridge.handleResponse("));
        // 25 is the length of "webbridge.handleResponse(" and the dropped last character is the
        // closing parenthesis, so "webbridge.handleResponse(3,{"added":true},null)" parses as
        // [3,{"added":true},null].
        return new JSONArray("[" + s.substring(25, s.length() - 1) + "]");
    }

    private String answer(int id) throws Exception {
        JSONArray r = res();
        assertEquals(id, r.getInt(0));
        // A JSON null prints as "null", so a success reads as "{"added":true} null" and a failure
        // as "null {...}".
        return r.get(1) + " " + r.get(2);
    }

    private int reloadOnResume() {
        // getReloadInvocations counts every reload since setup, so a second call with the same
        // number means that resume added none.
        ctl.pause().resume();
        return shadowOf(web).getReloadInvocations();
    }

    @Test
    public void calendarAddsEventAndReloadsOnResume() throws Exception {
        // Times are given in seconds and become milliseconds. The url is percent-encoded and
        // arrives decoded.
        send("calendar?statusCallback=3&title=T&start=1700000000&end=1700003600&location=L"
                + "&description=D&url=http%3A%2F%2Fu&allday=1");
        Intent i = started();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals(Events.CONTENT_URI, i.getData());
        assertEquals(1700000000000L, i.getLongExtra(EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1700003600000L, i.getLongExtra(EXTRA_EVENT_END_TIME, 0));
        // The description is the given description, a blank line, then the url. allday=1 sets
        // ALL_DAY to true.
        assertEquals("T L D\n\nhttp://u true", i.getStringExtra(Events.TITLE) + " "
                + i.getStringExtra(Events.EVENT_LOCATION) + " " + i.getStringExtra(Events.DESCRIPTION)
                + " " + i.getBooleanExtra(Events.ALL_DAY, false));
        result(i, RESULT_OK, new Intent());
        assertEquals("{\"added\":true} null", answer(3));
        // After the answer, the next resume reloads the page once; the second pause and resume
        // leave the count at 1.
        assertEquals(1, reloadOnResume());
        assertEquals(1, reloadOnResume());
    }

    @Test
    public void calendarIgnoresBadTimesAndAlldayAndAnswersNothingWithoutData() {
        // A start of 0 and an end of -5 add no time extras, and allday=yes adds no ALL_DAY. The
        // url alone becomes the description, without the blank-line separator.
        send("calendar?statusCallback=4&start=0&end=-5&allday=yes&url=U");
        Intent i = started();
        assertFalse(i.hasExtra(EXTRA_EVENT_BEGIN_TIME) || i.hasExtra(EXTRA_EVENT_END_TIME)
                || i.hasExtra(Events.ALL_DAY));
        assertEquals("U", i.getStringExtra(Events.DESCRIPTION));
        // A canceled result with no data evaluates no script, yet the next resume still reloads
        // once.
        result(i, RESULT_CANCELED, null);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(1, reloadOnResume());
        // Fractional seconds are kept, so 1700000000.5 becomes 1700000000500 ms, and an empty end
        // adds no end extra.
        send("calendar?statusCallback=4&start=1700000000.5&end=");
        i = started();
        assertEquals(1700000000500L, i.getLongExtra(EXTRA_EVENT_BEGIN_TIME, 0));
        assertFalse(i.hasExtra(EXTRA_EVENT_END_TIME));
    }

    @Test
    public void contactAnswersOnlyOnOk() throws Exception {
        // name wins over firstname when both are given.
        send("contacts?statusCallback=5&name=N&firstname=X");
        Intent i = started();
        assertEquals("N", i.getStringExtra(Insert.NAME));
        result(i, RESULT_CANCELED, null);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        // Without name, firstname and lastname are joined with a space, giving "A B".
        send("contacts?statusCallback=6&firstname=A&lastname=B&email=e&phone=p&title=t");
        i = started();
        assertEquals("A B e p t", i.getStringExtra(Insert.NAME) + " " + i.getStringExtra(Insert.EMAIL)
                + " " + i.getStringExtra(Insert.PHONE) + " " + i.getStringExtra(Insert.JOB_TITLE));
        // RESULT_OK answers even with null data, and unlike the calendar, no reload follows on
        // resume.
        result(i, RESULT_OK, null);
        assertEquals("{\"added\":true} null", answer(6));
        assertEquals(0, reloadOnResume());
    }

    @Test
    public void shareOpensChooser() {
        // title names the chooser. _nativeAPI carries URI-encoded JSON whose shareTitle fills both
        // subject and title and whose shareURL fills the text.
        send("share?statusCallback=7&title=Pick&_nativeAPI="
                + Uri.encode("{\"shareTitle\":\"S\",\"shareURL\":\"http://x\"}"));
        // Share starts a plain activity, not one for a result, so this queue is read instead.
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        assertEquals("Pick", c.getStringExtra(Intent.EXTRA_TITLE));
        Intent i = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " S S http://x", i.getAction() + " "
                + i.getStringExtra(Intent.EXTRA_SUBJECT) + " " + i.getStringExtra(Intent.EXTRA_TITLE)
                + " " + i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareRules() {
        // With no title parameter the chooser title falls back to "Share with". A null shareTitle
        // adds neither subject nor title.
        send("share?statusCallback=8&_nativeAPI=" + Uri.encode("{\"shareTitle\":null,\"shareURL\":\"u\"}"));
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals("Share with", c.getStringExtra(Intent.EXTRA_TITLE));
        Intent i = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(i.hasExtra(Intent.EXTRA_SUBJECT) || i.hasExtra(Intent.EXTRA_TITLE));
        // The decoded value is not valid JSON, so nothing is started and no answer is evaluated.
        send("share?statusCallback=9&_nativeAPI=%7Bbad");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void pluginRelaysResult() throws Exception {
        // The plugin is registered with version "1", and a request without _kgourl_version reaches
        // it.
        PluginRegistry.register(new WebBridgePlugin("wbt-p", "1", Plug.class));
        send("plugin/wbt-p?statusCallback=11");
        Intent i = started();
        assertEquals(Plug.class.getName(), i.getComponent().getClassName());
        // The started intent targets Plug by class name and carries the did_invoke flag.
        assertTrue(i.getBooleanExtra("webbridge.plugin.did_invoke", false));
        // A string under result_data is passed back verbatim as the answer's data.
        result(i, RESULT_OK, new Intent().putExtra("webbridge.plugin.result_data", "{\"v\":1}"));
        assertEquals("{\"v\":1} null", answer(11));
        send("plugin/wbt-p?statusCallback=10");
        // RESULT_OK without result_data is answered as an error whose code is the result code, -1,
        // the value of RESULT_OK.
        result(started(), RESULT_OK, new Intent().putExtra("other", "x"));
        assertEquals("null {\"code\":-1,\"title\":\"" + a.getString(R.string.error_webbridge) + "\"}", answer(10));
    }

    @Test
    public void pluginCancelErrorsUnknownAndVersion() throws Exception {
        PluginRegistry.register(new WebBridgePlugin("wbt-q", "2", Plug.class));
        // The registered version is "2"; a request that repeats _kgourl_version with 1 and 2 still
        // reaches it.
        send("plugin/wbt-q?statusCallback=12&_kgourl_version=1&_kgourl_version=2");
        Intent i = started();
        result(i, RESULT_CANCELED, null);
        // Unlike calendar and contacts, a canceled plugin still answers, with both data and error
        // null.
        assertEquals("null null", answer(12));
        send("plugin/wbt-q?statusCallback=13&_kgourl_version=2");
        // Any other result code, here 5, becomes the error code.
        result(started(), 5, null);
        assertEquals("null {\"code\":5,\"title\":\"" + a.getString(R.string.error_webbridge) + "\"}", answer(13));
        // Without a version the request does not match version "2": nothing is started and the
        // answer is a 404 error.
        send("plugin/wbt-q?statusCallback=14");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(404, res().getJSONObject(2).getInt("code"));
    }

    @Test
    public void capabilities() throws Exception {
        PluginRegistry.register(new WebBridgePlugin("wbt-c", "1", Plug.class));
        PluginRegistry.register(new WebBridgePlugin("wbt-none", "1", Activity.class));
        send("capabilities/wbt-c?statusCallback=15");
        assertEquals("{\"scan\":true,\"bad\":null} null", answer(15));
        send("capabilities/wbt-none?statusCallback=16");
        // An activity class without supportedCapabilities answers an empty object.
        assertEquals("{} null", answer(16));
        send("capabilities/wbt-c?statusCallback=17&_kgourl_version=2");
        // A version mismatch answers 404 "Plugin not found" with an empty message, for
        // capabilities as well as for plugins.
        assertEquals("null {\"code\":404,\"title\":\"Plugin not found\",\"message\":\"\"}", answer(17));
    }

    @Test
    public void unsupportedHostAnswersError() throws Exception {
        // An unknown host answers null data and an error with code 0, whose message contains the
        // whole URL.
        send("nothing/x?statusCallback=18");
        JSONArray r = res();
        assertEquals(18, r.getInt(0));
        assertTrue(r.isNull(1));
        assertEquals(0, r.getJSONObject(2).getInt("code"));
        assertEquals(a.getString(R.string.error_unsupported_bridge), r.getJSONObject(2).getString("title"));
        assertTrue(r.getJSONObject(2).getString("message").contains("webbridge://nothing/x?statusCallback=18"));
    }
}
