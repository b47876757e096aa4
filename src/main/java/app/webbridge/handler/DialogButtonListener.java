/*
 * Click listener for one fixed dialog button. On a click it sends {key: value} on the owning
 * DialogHandler's callback id and then dismisses the dialog, so the page learns which button was
 * tapped from the value.
 */
package app.webbridge.handler;

import android.content.DialogInterface;

import modolabs.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogButtonListener implements DialogInterface.OnClickListener {
    public final DialogHandler owner;
    public final String key;
    public final String value;
    public final ModuleActivity activity;

    public DialogButtonListener(DialogHandler ownerHandler, String key, String val, ModuleActivity webBridgeActivity) {
        owner = ownerHandler;
        this.key = key;
        value = val;
        activity = webBridgeActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, value);
            // The callback id is read from the owner at click time rather than copied in the
            // constructor.
            activity.sendBridgeResponse(owner.callbackId, jsonObject, null);
            dialog.dismiss();
        } catch (JSONException e) {
        }
    }
}
