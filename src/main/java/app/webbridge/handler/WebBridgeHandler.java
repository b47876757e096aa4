/*
 * Base for bridge handlers. The constructor captures the request's path, parameters and callback
 * id and keeps the activity weakly; subclasses implement execute and may override onResult and
 * onStop.
 */
package app.webbridge.handler;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import modolabs.kurogo.activity.ModuleActivity;

import app.core.site.SiteEntry;

/**
 * Base class defining the execution of a WebBridge request.
 */
public abstract class WebBridgeHandler {
    public final SiteEntry request;
    public final String path;
    public final Map<String, List<String>> params;
    public final int callbackId;
    /**
     * Held weakly so a pending handler does not keep a closed activity alive. Each handler checks
     * get() for null before using it.
     */
    public WeakReference<ModuleActivity> activityRef;

    public WebBridgeHandler (SiteEntry request, ModuleActivity activity) {
        this.request = request;
        this.path = request.getPath();
        this.params = request.getParameters();
        // statusCallback must be an integer string. A missing or non-numeric value makes parseInt
        // throw NumberFormatException, and the handler is never built.
        this.callbackId = Integer.parseInt(request.getParameter("statusCallback"));
        this.activityRef = new WeakReference<>(activity);
    }

    public abstract void execute();

    /**
     * Receives the result of an activity started for this handler.
     */
    public void onResult(int resultCode, Intent data) {

    }

    public void onStop() {

    }
}
