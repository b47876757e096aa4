/*
 * Builds AlertDialogs with an empty title or message left unset. The builder is shared by the
 * action sheet and by the error and location dialogs, which add an OK button and show at once.
 */
package app.core.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.core.R;

public final class DialogUtils {
    private DialogUtils() {}

    /**
     * An empty title or message is left unset.
     */
    public static AlertDialog.Builder newAlertBuilder(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        return builder;
    }

    public static void showError(Context context, String title, String detail) {
        // The OK button has a null listener, so it only closes the dialog.
        newAlertBuilder(context, title, detail).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Tells that location services are off; its one button runs the listener.
     */
    public static void showLocationDisabledDialog(Context context, DialogInterface.OnClickListener listener) {
        // Title and message come from app resources; the listener receives the dialog and the
        // button, and the dialog closes after it runs.
        newAlertBuilder(context, context.getString(R.string.location_disabled_title), context.getString(R.string.location_disabled_message))
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
