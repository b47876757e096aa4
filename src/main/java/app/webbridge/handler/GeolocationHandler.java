/*
 * Serves device location to the page through the Android LocationManager. For "/watch", execute
 * first checks that location services are on and that fine-location permission is granted, and
 * runs itself again once permission arrives. It then pushes a recent last-known fix if that fix is
 * accurate enough, registers the shared listener for updates and schedules a timeout check.
 * "/unwatch" and onStop remove the listener. The static watching flag, locationReceived flag and
 * listener are shared by every instance. A new watch therefore redirects updates to its own
 * callback id, and a stop from any instance ends the watch for all of them.
 */
package app.webbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.core.error.BridgeError;
import app.core.error.ExceptionError;
import app.core.error.GeolocationError;
import app.core.site.SiteEntry;
import app.core.util.DialogUtils;
import app.core.util.LocationUtils;
import app.core.util.PermissionHelper;

import androidx.appcompat.app.AppCompatActivity;

import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles geolocation requests from the webview using the Android location API.
 */
public class GeolocationHandler extends WebBridgeHandler {
    /**
     * Set to true after updates are requested and cleared by stopLocationUpdates. The timeout
     * reports an error only while it is true.
     */
    public static boolean watching = false;
    public static final WatchLocationListener listener = new WatchLocationListener();
    /**
     * Set by every delivered fix and cleared on stop. The timeout error fires only while this is
     * still false.
     */
    public static boolean locationReceived = false;

    public static class WatchLocationListener implements LocationListener {
        /**
         * Overwritten by each "/watch", so fixes always go to the most recent watcher's callback
         * id.
         */
        public int callbackId;

        @Override
        public void onLocationChanged(Location location) {
            locationReceived = true;
            // Responses go to whichever activity the application reports as current, not to the
            // one that started the watch. They are dropped with a warning when that activity is
            // not a ModuleActivity.
            AppCompatActivity currentActivity = KurogoApplication.instance.getCurrentActivity();
            if (currentActivity instanceof ModuleActivity) {
                ModuleActivity activity = (ModuleActivity)currentActivity;
                JSONObject jsonObject = new JSONObject();
                try {
                    // Each fix is sent as {"latitude": ..., "longitude": ...}. put fails here only
                    // for NaN or infinite coordinates, which are then reported as an
                    // ExceptionError.
                    jsonObject.put("latitude", location.getLatitude());
                    jsonObject.put("longitude", location.getLongitude());
                    activity.sendBridgeResponse(callbackId, jsonObject, null);
                } catch (JSONException e) {
                    ExceptionError err = ExceptionError.of(e);
                    activity.sendBridgeResponse(callbackId, null, err);
                }
            } else {
                Log.w("WebBridgeGeolocHandler", "chrome client activity reference is null or is not ModuleActivity");
            }
        }

        /**
         * Provider and status changes are ignored; only location fixes produce responses.
         */
        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    public GeolocationHandler(SiteEntry request, ModuleActivity activity) {
        super(request, activity);
    }

    /**
     * Returns null once the activity has been collected, and callers then skip their work.
     */
    public final LocationManager getLocationManager() {
        Activity activity = activityRef.get();
        if (activity != null) {
            return (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        }
        return null;
    }

    /**
     * If there is no activity, nothing is removed and both flags keep their values.
     */
    public final void stopLocationUpdates() {
        final LocationManager locationManager = getLocationManager();
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
            watching = false;
            locationReceived = false;
        }
    }

    @Override
    public void execute() {
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w("WebBridgeGeolocHandler", "chrome client activity reference is null");
            return;
        }

        // Check if all location services are disabled
        if (!LocationUtils.isLocationEnabled(activity)) {
            // Clicking the disabled-location dialog sends error 254 to the page through
            // LocationRetryListener, and no watch is started.
            DialogUtils.showLocationDisabledDialog(activity, new LocationRetryListener(this, activity));
            return;
        }

        if (!LocationUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e("LocationUtils", "need location permission");
            // onGranted re-enters execute, so the service and permission checks run again before
            // the watch starts. Both callbacks do nothing once the activity is finishing.
            LocationUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionHelper.Callback() {
                @Override
                public void onDenied() {
                    if (!activity.isFinishing()) {
                        GeolocationHandler.denyLocation(GeolocationHandler.this, activity);
                    }
                }

                @Override
                public void onGranted() {
                    if (!activity.isFinishing()) {
                        execute();
                    }
                }
            });
            return;
        }
        if (path.equals("/watch")) {   // this means that geolocation event is being watched
            final LocationManager locationManager = getLocationManager();
            if (locationManager == null) {
                return;
            }

            // Set before the last-known fix is pushed, so that immediate delivery reaches this
            // request's callback.
            listener.callbackId = callbackId;

            boolean highAccuracy = false;
            final String param = request.getParameter("enableHighAccuracy");
            if (param != null && param.equals("true")) {
                highAccuracy = true;
            }

            // A last-known fix must be tighter than this radius. For example, a 50 m fix passes
            // the 100 m high-accuracy bound, while a 300 m fix passes only the 1000 m default.
            final float acceptableAccuracy;
            if (highAccuracy) {
                acceptableAccuracy = 100; // 100 meters
            } else {
                acceptableAccuracy = 1000; // 1000 meters
            }
            Location lastKnownLocation = null;
            // Across all providers, picks the most accurate fix taken within the last minute of
            // wall-clock time. A fix 61 seconds old is skipped whatever its accuracy.
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    final long ONE_MINUTE = 60 * 1000;
                    long elapsedTime = System.currentTimeMillis() - location.getTime();
                    if (elapsedTime <= ONE_MINUTE) {
                        if (lastKnownLocation == null || location.getAccuracy() < lastKnownLocation.getAccuracy()) {
                            lastKnownLocation = location;
                        }
                    }
                }
            }
            if (lastKnownLocation != null && lastKnownLocation.getAccuracy() < acceptableAccuracy) {
                // The fix is delivered through the listener so it sets locationReceived and
                // reaches the page the same way a live update would.
                listener.onLocationChanged(lastKnownLocation);
            }

            // The criteria let the platform choose the provider: fine accuracy when high accuracy
            // is requested, coarse otherwise, with cost allowed and no bearing or speed needed.
            final Criteria criteria = new Criteria();
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            if (highAccuracy) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }

            // The accuracy bound also serves as the minimum distance between updates, so a coarse
            // watch reports only after about 1000 m of movement.
            // This takes a minimum distance change in meters which we determine from the minimum accuracy parameter
            final LocationManager updatesLocationManager = getLocationManager();
            if (updatesLocationManager != null) {
                // A minimum time of 0 applies no time throttle. The null looper makes callbacks
                // run on the calling thread's looper.
                updatesLocationManager.requestLocationUpdates(
                        0,
                        acceptableAccuracy,
                        criteria,
                        listener,
                        null
                );
                watching = true;
            }

            // The timeout is in milliseconds, a fraction dropped, and defaults to 1500 when the
            // parameter is absent or not a number.
            int delayInMillis = 1500;
            String timeout = request.getParameter("timeout");
            if (timeout != null) {
                try {
                    delayInMillis = (int) Double.parseDouble(timeout);
                } catch (NumberFormatException e) {
                }
            }
            // The no-argument Handler binds to the current thread's looper, so execute must run on
            // a thread that has one.
            Handler handler = new Handler();
            // Report a timeout error if no location arrived in time
            handler.postDelayed(() -> {
                // This fires only if the watch is still active, no later "/watch" has taken over
                // the listener, and no location has arrived. It stops the watch, shows error 253
                // and sends it to the page.
                if (watching && !locationReceived && listener.callbackId == callbackId) {
                    BridgeError err = GeolocationError.of(253, null);

                    ModuleActivity bridgeActivity = activityRef.get();
                    if (bridgeActivity == null) {
                        Log.w("WebBridgeGeolocHandler", "chrome client activity reference is null");
                    } else {
                        // The watch is stopped before the dialog and response, which sets watching
                        // to false so no later update or timeout reports again.
                        stopLocationUpdates();
                        DialogUtils.showError(bridgeActivity, err.title, err.getDetail());
                        bridgeActivity.sendBridgeResponse(callbackId, null, err);
                    }
                }
            }, delayInMillis);
        } else if (path.equals("/unwatch")) {   // unregister the event
            // "/unwatch" answers with neither data nor error even when no watch was active. Paths
            // other than "/watch" and "/unwatch" get no response.
            stopLocationUpdates();
            activity.sendBridgeResponse(callbackId, null, null);
        }
    }

    @Override
    public void onStop() {
        // Stopping any geolocation handler ends the shared watch.
        stopLocationUpdates();
    }

    public final void sendPermissionError(ModuleActivity activity) {
        // The same error 254 is sent after a denied permission and after a click on the
        // disabled-location dialog.
        GeolocationError err = GeolocationError.of(254, null);

        activity.sendBridgeResponse(callbackId, null, err);
    }

    /**
     * Static entry point used by the permission callback when the user denies access.
     */
    public static void denyLocation(GeolocationHandler handler, ModuleActivity activity) {
        handler.sendPermissionError(activity);
    }

    /**
     * Static entry point used by LocationRetryListener; it behaves the same as denyLocation.
     */
    public static void denyLocationFromDialog(GeolocationHandler handler, ModuleActivity activity) {
        handler.sendPermissionError(activity);

    }
}
