/*
 * Shows a native dialog for the "/alert" and "/action" bridge paths and reports the tapped button
 * to the page. Buttons come from cancelButtonTitle (defaulting to the platform Cancel string), an
 * optional destructiveButtonTitle and a comma-separated otherButtonTitles. With two or more other
 * buttons and a non-empty message, an ActionSheetDialog fragment is shown, carrying the buttons
 * and the callback id in its arguments. Otherwise an AlertDialog is built whose buttons send
 * {"button": ...} through DialogButtonListener or an inline item listener. Any other path is only
 * logged and gets no response.
 */
package app.webbridge.handler;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.core.dialog.ActionSheetDialog;
import app.core.site.SiteEntry;
import app.core.util.DialogUtils;

import modolabs.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogHandler extends WebBridgeHandler {

    public DialogHandler(SiteEntry request, ModuleActivity activity) {
        super(request, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("DialogHandler", "chrome client activity reference is null");
            return;
        }

        if (path.equals("/alert") || path.equals("/action")) {
            // -1 means no other buttons were given; otherwise this holds the number of
            // comma-separated titles.
            int buttons = -1;
            String cancelButtonTitle = TextUtils.isEmpty(request.getParameter("cancelButtonTitle")) ?
                    activity.getString(android.R.string.cancel) : request.getParameter("cancelButtonTitle");
            String title = request.getParameter("title");
            String message = request.getParameter("message");
            String otherButtonTitles = request.getParameter("otherButtonTitles");
            String[] otherButtonTitlesSplit = null;
            if (!TextUtils.isEmpty(otherButtonTitles)) {
                // split keeps the spaces around titles and drops trailing empty pieces, e.g. "Yes,
                // No," gives ["Yes", " No"], so buttons becomes 2.
                otherButtonTitlesSplit = otherButtonTitles.split(",");
            }
            if (otherButtonTitlesSplit != null && otherButtonTitlesSplit.length > 0) {
                buttons = otherButtonTitlesSplit.length;
            }

            if (buttons > 1 && !TextUtils.isEmpty(message)) {
                // The cancel title is appended after the other titles, e.g. otherButtonTitles
                // "A,B" gives [A, B, Cancel].
                String[] buttonList = new String[otherButtonTitlesSplit.length + 1];
                for (int i = 0; i < otherButtonTitlesSplit.length; i++) {
                    buttonList[i] = otherButtonTitlesSplit[i];
                }
                buttonList[otherButtonTitlesSplit.length] = cancelButtonTitle;

                ActionSheetDialog actionDialog = new ActionSheetDialog();
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(title)) {
                    bundle.putString("title", title);
                }
                bundle.putString("message", message);
                bundle.putStringArray(ActionSheetDialog.TAG, buttonList);
                // The callback id travels in the fragment arguments so the action sheet has the id
                // needed to answer. This handler sends nothing on this path and returns.
                bundle.putInt("statusCallback", callbackId);
                actionDialog.setArguments(bundle);
                actionDialog.show(activity.getSupportFragmentManager(), ActionSheetDialog.TAG);

                return;
            }

            // Reached with at most one other button, or with several buttons and an empty message.
            AlertDialog.Builder builder = DialogUtils.newAlertBuilder(activity, title, message);

            // A 0/1 flag for whether a destructive title was supplied.
            int destructiveButton = TextUtils.isEmpty(request.getParameter("destructiveButtonTitle")) ? 0 : 1;

            DialogButtonListener cancelListener = new DialogButtonListener(this, "button", cancelButtonTitle, activity);
            // Cancel reports its own title as the value, e.g. {"button": "Cancel"}.
            builder.setNegativeButton(cancelButtonTitle, cancelListener);

            if (destructiveButton != 0) {
                String destructiveText = request.getParameter("destructiveButtonTitle");
                String type = "destructive";

                // The destructive button takes the positive slot and always reports the fixed
                // value "destructive", not its title.
                DialogButtonListener destructiveListener = new DialogButtonListener(this, "button", type, activity);
                builder.setPositiveButton(destructiveText, destructiveListener);
            }

            if (buttons > 1) {
                final DialogInterface.OnClickListener otherButtonsListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // which is the item's position in otherButtonTitlesSplit, so tapping
                            // the second item of "A,B" sends {"button": 1}.
                            jsonObject.put("button", which);
                            activity.sendBridgeResponse(callbackId, jsonObject, null);
                            dialog.dismiss();
                        } catch (JSONException e) {
                        }
                    }
                };
                builder.setItems(otherButtonTitlesSplit, otherButtonsListener);
            } else if (buttons == 1) {
                // A single other button reports "0", the index it would have in a list. It takes
                // the positive slot unless the destructive button already holds it, in which case
                // it takes the neutral slot.
                if (destructiveButton == 0) {
                    String otherButtonText = otherButtonTitlesSplit[0];
                    String type = "0";

                    DialogButtonListener otherButtonListener = new DialogButtonListener(this, "button", type, activity);
                    builder.setPositiveButton(otherButtonText, otherButtonListener);
                } else {
                    String otherButtonText = otherButtonTitlesSplit[0];
                    String type = "0";

                    DialogButtonListener otherButtonListener = new DialogButtonListener(this, "button", type, activity);
                    builder.setNeutralButton(otherButtonText, otherButtonListener);
                }
            }

            builder.create().show();

        } else {
            Log.e("DialogHandler", "bad parameters for dialog webbridge: " + path);
        }
    }
}
