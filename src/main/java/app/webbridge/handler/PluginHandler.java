/*
 * Launches a plugin activity for a bridge request and relays its result. execute resolves the
 * plugin from the request path and the last _kgourl_version value (default "1"), then starts its
 * class with request code 999 and the did_invoke extra. When no plugin matches, execute calls
 * onResult(404, null) itself. onResult turns a returned JSON string into the response, a cancel
 * into an empty response and any other code into a PluginError.
 */
package app.webbridge.handler;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.core.R;
import app.core.error.ExceptionError;
import app.core.error.PluginError;
import app.core.plugin.WebBridgePlugin;
import app.core.registry.PluginRegistry;
import app.core.site.SiteEntry;
import app.core.util.StringUtils;

import java.util.List;

import modolabs.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginHandler extends WebBridgeHandler {

    public PluginHandler(SiteEntry request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("PluginHandler", "plugin return not processed");
            return;
        }

        // On RESULT_OK with the string extra "webbridge.plugin.result_data", it is parsed as JSON
        // and sent as the response; RESULT_OK without it is answered as an error below.
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("webbridge.plugin.result_data") != null) {
            try {
                JSONObject jsonResult = new JSONObject(data.getStringExtra("webbridge.plugin.result_data"));
                activity.sendBridgeResponse(callbackId, jsonResult, null);
            } catch (JSONException e) {
                // A result string that is not valid JSON is reported to the page as an
                // ExceptionError.
                e.printStackTrace();
                activity.sendBridgeResponse(callbackId, null, ExceptionError.of(e));
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            Log.w("PluginHandler", "Result is not ok, return code: " + resultCode);
            PluginError err = new PluginError(resultCode, activity.getString(R.string.error_webbridge), null);
            activity.sendBridgeResponse(callbackId, null, err);
        } else {
            // A cancel is answered with neither data nor error, so the callback still completes.
            activity.sendBridgeResponse(callbackId, null, null);
        }
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("PluginHandler", "chrome client activity reference is null");
            return;
        }

        List<String> versionValues;
        String moduleVersion = "1";
        if (params.containsKey("_kgourl_version") && (versionValues = params.get("_kgourl_version")) != null && !versionValues.isEmpty()) {
            moduleVersion = versionValues.get(versionValues.size() - 1);
        }
        WebBridgePlugin pluginElem = PluginRegistry.find(StringUtils.strip(path,"/"), moduleVersion);
        if (pluginElem != null) {
            final Class<?> pluginClass = pluginElem.pluginClass;
            Intent intent = new Intent(activity, pluginClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("webbridge.plugin.did_invoke", true);
            activity.startActivityForHandler(intent, this, 999);
        } else {
            onResult(404, null);
        }
    }
}
