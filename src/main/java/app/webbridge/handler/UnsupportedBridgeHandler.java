/*
 * Answers any bridge request it is given with an UnsupportedBridgeError, whose detail is the
 * error_unsupported_bridge_detail format filled with the request's toString value.
 */
package app.webbridge.handler;

import android.content.res.Resources;
import android.util.Log;

import app.core.R;
import app.core.error.UnsupportedBridgeError;
import app.core.site.SiteEntry;

import modolabs.kurogo.activity.ModuleActivity;

public class UnsupportedBridgeHandler extends WebBridgeHandler {

    public UnsupportedBridgeHandler(SiteEntry request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("UnsupportedBridgeHandler", "chrome client activity reference is null");
            return;
        }

        Resources resources = activity.getResources();
        String detail = String.format(resources.getString(R.string.error_unsupported_bridge_detail), request.toString());
        // The error code is always 0, so the page can tell this case apart only by its title and
        // detail.
        UnsupportedBridgeError err = new UnsupportedBridgeError(0, resources.getString(R.string.error_unsupported_bridge), detail);
        activity.sendBridgeResponse(callbackId, null, err);
    }
}
