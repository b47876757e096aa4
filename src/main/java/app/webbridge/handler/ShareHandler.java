/*
 * Opens the system share chooser with content taken from the request's _nativeAPI JSON. shareTitle
 * becomes both the subject and title extras, and shareURL becomes the shared text. The chooser
 * heading is the title parameter, or the share_dialog_title string when that is absent. The
 * chooser is started with plain startActivity, and no bridge response is sent; onResult only marks
 * the toolbar for refresh.
 */
package app.webbridge.handler;

import android.content.Intent;
import android.util.Log;

import app.core.R;
import app.core.site.SiteEntry;

import modolabs.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHandler extends WebBridgeHandler {

    public ShareHandler(SiteEntry request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("ShareHandler", "web bridge activity reference is null");
            return;
        }

        JSONObject jsonObject = null;
        try {
            // If the JSON is malformed, jsonObject stays null and nothing is shared.
            jsonObject = new JSONObject(request.getParameter("_nativeAPI"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The isNull check skips a missing key or an explicit JSON null. optString turns a
            // non-string value such as a number into its text form.
            if(!jsonObject.isNull("shareTitle") && jsonObject.optString("shareTitle", null) != null) {
                String shareTitle = jsonObject.optString("shareTitle", null);
                intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
            }

            if(!jsonObject.isNull("shareURL") && jsonObject.optString("shareURL", null) != null)
                intent.putExtra(Intent.EXTRA_TEXT, jsonObject.optString("shareURL", null));
            String title = (request.getParameter("title") != null) ?  request.getParameter("title") : activity.getResources().getString(R.string.share_dialog_title);
            activity.startActivity(Intent.createChooser(intent, title));
        }
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        ModuleActivity  activity = activityRef.get();
        if (activity == null) {
            Log.w("ShareHandler", "chrome client activity reference is null");
            return;
        }

        // The same refresh tag as the calendar handler, set on every return regardless of the
        // result code.
        activity.getToolbar().setTag(R.string.refresh, true);
    }
}
