/*
 * Builds the action sheet as a vertical column of plain buttons set as an alert dialog's custom
 * view. Each button's listener captures its own answer value and the callback id read from the
 * fragment arguments. On a tap it sends the answer through the hosting ModuleActivity and then
 * closes the sheet. The arguments must hold the titles array under TAG and the callback id under
 * "statusCallback".
 */
package app.core.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.core.util.DialogUtils;

import modolabs.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a message with one button per title; the last title is cancel. A tap answers the page
 * with the button's index, or cancel's title, and dismisses the sheet.
 */
public class ActionSheetDialog extends AppCompatDialogFragment {
    public static final String TAG = "ActionSheetDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        final String[] buttons = arguments.getStringArray(TAG);
        final int statusCallback = arguments.getInt("statusCallback");

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < buttons.length; i++) {
            // The last button answers with its title string and every other button with its
            // Integer index, e.g. titles ["Share","Delete","Cancel"] answer 0, 1 and "Cancel".
            final Object value = i == buttons.length - 1 ? buttons[i] : (Object) i;
            Button button = new Button(getContext());
            button.setText(buttons[i]);
            button.setOnClickListener(view -> {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("button", value);
                    ((ModuleActivity) getActivity()).sendBridgeResponse(statusCallback, jsonObject, null);
                } catch (JSONException e) {
                }
                // The sheet closes after the answer is sent, whichever button was tapped.
                dismiss();
            });
            layout.addView(button);
        }

        // Title and message come from the arguments, and DialogUtils leaves an empty one unset.
        return DialogUtils.newAlertBuilder(getContext(), arguments.getString("title"), arguments.getString("message"))
                .setView(layout)
                .create();
    }
}
