/*
 * Builds geolocation bridge errors whose title is a localized string chosen by the code.
 */
package app.core.error;

import app.core.R;

import modolabs.kurogo.application.KurogoApplication;

/**
 * Geolocation failures: 253 when no location arrived in time, 254 when location access is
 * refused.
 */
public class GeolocationError extends BridgeError {

    public GeolocationError(int code, String title, String detail) {
        super(code, title, detail);
    }

    public static GeolocationError of(int code, String detail) {
        // Any code other than 253 gets the denied title, not only 254.
        int title = code == 253 ? R.string.error_geolocation_timeout : R.string.error_geolocation_denied;
        return new GeolocationError(code, KurogoApplication.instance.getString(title), detail);
    }
}
