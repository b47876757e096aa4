/*
 * Answers a bridge query about what a plugin supports. execute takes the module version from the
 * last _kgourl_version value, or "1" if there is none, and looks up the plugin for the request
 * path through PluginRegistry.find. It then calls the static supportedCapabilities method of the
 * plugin's class by reflection. Each map entry is copied into a JSON object that is sent to the
 * page's callback. An unknown plugin is answered with a 404 PluginError instead.
 */
package app.webbridge.handler;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import app.core.error.PluginError;
import app.core.plugin.WebBridgePlugin;
import app.core.registry.PluginRegistry;
import app.core.site.SiteEntry;
import app.core.util.StringUtils;

import modolabs.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CapabilitiesHandler extends WebBridgeHandler {

    public CapabilitiesHandler(SiteEntry request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("CapabilitiesHandler", "chrome client activity reference is null");
            return;
        }

        JSONObject jsonObject;
        List<String> versionValues;
        String moduleVersion = "1";
        if (params.containsKey("_kgourl_version") &&
                (versionValues = params.get("_kgourl_version")) != null &&
                !versionValues.isEmpty()) {
            // When the parameter repeats, the last value wins, e.g.
            // _kgourl_version=1&_kgourl_version=2 selects "2".
            moduleVersion = versionValues.get(versionValues.size() - 1);
        }

        WebBridgePlugin pluginElem = PluginRegistry.find(StringUtils.strip(path, "/"), moduleVersion);

        if (pluginElem != null) {
            Map<String, Object> capabilities = null;
            // From here we can get the plugin class and attempt to retrieve its
            // supported capabilities
            try {
                Method m = pluginElem.pluginClass.getMethod("supportedCapabilities");
                // invoke(null) works only on a static method. A missing method, an instance method
                // or an exception thrown inside it falls into the catch and gives an empty
                // capability map rather than an error.
                Object object = m.invoke(null);
                if (object instanceof Map) {
                    capabilities = (Map) object;
                }
            } catch (Exception e) {
                capabilities = new HashMap<String, Object>();
            }

            // A method that returns null or a non-Map value also ends up with an empty map, so in
            // each of these cases the page receives {}.
            if (capabilities == null) {
                capabilities = new HashMap<String, Object>();
            }

            jsonObject = new JSONObject();
            Iterator<Entry<String, Object>> mapIter = capabilities.entrySet().iterator();

            while( mapIter.hasNext() ) {
                Entry<String, Object> curPair = mapIter.next();
                try {
                    // If put rejects an entry, for example a NaN or infinite Double, that key is
                    // written as JSONObject.NULL and logged, so one bad entry does not drop the
                    // rest.
                    jsonObject.put(curPair.getKey(), curPair.getValue());
                } catch (JSONException e1) {
                    try {
                        jsonObject.put(curPair.getKey(), JSONObject.NULL);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    Log.e("CapabilitiesHandler", "Capability structure is not valid for key: " + curPair.getKey());
                }
            }

            activity.sendBridgeResponse(callbackId, jsonObject, null);
        } else {
            // The empty detail and the 404 code are what the page sees when nothing is registered
            // for this path and version.
            PluginError err = new PluginError(404, "Plugin not found", "");
            activity.sendBridgeResponse(callbackId, null, err);
        }
    }
}
