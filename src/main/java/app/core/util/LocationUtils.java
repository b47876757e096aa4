/*
 * Wraps location checks: whether a provider is on, whether a permission is granted, and asking for
 * a permission through PermissionHelper.
 */
package app.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public final class LocationUtils {
    private LocationUtils() {}

    /**
     * True when GPS or the network provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as disabled, and passive providers are not checked.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, PermissionHelper.Callback callback) {
        // PermissionHelper keeps a single callback, so only one request is pending at a time.
        PermissionHelper.request(activity, permission, callback);
    }
}
