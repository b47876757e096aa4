/*
 * Keeps one pending callback in a static field. request stores it and asks the system, and
 * ModuleActivity forwards the answer here, which runs the callback and clears it.
 */
package app.core.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * Asks for a permission and keeps the callback until the activity hands the answer back.
 */
public final class PermissionHelper {
    public interface Callback {
        void onDenied();
        void onGranted();
    }

    public static final int REQUEST_CODE = 7;
    private static Callback pending;

    private PermissionHelper() {}

    public static void request(Activity activity, String permission, Callback callback) {
        // Replaces any earlier pending callback.
        pending = callback;
        ActivityCompat.requestPermissions(activity, new String[] {permission}, REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        Callback callback = pending;
        // The field is cleared before the callback runs, so a callback that makes a new request
        // keeps its new callback.
        pending = null;
        // An empty result, which Android gives when the request is cancelled, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
