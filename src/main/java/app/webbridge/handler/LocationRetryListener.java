/*
 * Click listener for the location-disabled dialog. Any button, whatever `which` is, makes the
 * geolocation handler send its permission error to the page.
 */
package app.webbridge.handler;

import android.content.DialogInterface;

import modolabs.kurogo.activity.ModuleActivity;

public final class LocationRetryListener implements DialogInterface.OnClickListener {

    public final GeolocationHandler handler;
    public final ModuleActivity activity;

    public LocationRetryListener(GeolocationHandler handler, ModuleActivity activity) {
        super();

        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GeolocationHandler.denyLocationFromDialog(handler, activity);
    }
}
