/*
 * Opens the system contact insert screen, prefilled from a bridge request, and tells the page when
 * a contact was saved. execute maps name (or firstname and lastname), email, phone and title onto
 * ContactsContract insert extras and starts the activity through the module activity with request
 * code 8. onResult answers the callback with {"added": true} only when the result is RESULT_OK and
 * the activity is still alive.
 */
package app.webbridge.handler;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import app.core.site.SiteEntry;

import modolabs.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactHandler extends WebBridgeHandler {

    private static final String TAG = "ContactHandler";
    public ContactHandler(SiteEntry request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        // A canceled or failed insert sends no response, so the page's callback hears only about
        // success.
        if (resultCode == Activity.RESULT_OK && activityRef.get() != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("added", true);
                activityRef.get().sendBridgeResponse(callbackId, jsonObject, null);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // An explicit name takes precedence over firstname and lastname.
        if (request.hasParameter("name")) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, request.getParameter("name"));
        } else {
            String firstname = request.getParameter("firstname");
            String lastname = request.getParameter("lastname");
            // The two parts are joined with one space, e.g. firstname "A" and lastname "B" give "A
            // B". With only one part present, that part is used alone; with neither, the NAME
            // extra is put as null.
            String name = null;
            if (firstname != null) {
                if (lastname != null) {
                    name = firstname + ' ' + lastname;
                } else {
                    name = firstname;
                }
            } else {
                name = lastname;
            }
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        if (request.hasParameter("email")) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, request.getParameter("email"));
        }
        if (request.hasParameter("phone")) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, request.getParameter("phone"));
        }
        if (request.hasParameter("title")) {
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, request.getParameter("title"));
        }
        // This extra asks the contacts editor to return to the caller once the contact is saved,
        // instead of staying on the new contact.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        activity.startActivityForHandler(intent, this, 8);
    }
}
