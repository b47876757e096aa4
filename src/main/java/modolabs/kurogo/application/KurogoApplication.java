/*
 * Keeps a static reference to the running application and tracks the most recent AppCompatActivity
 * through activity lifecycle callbacks, so code that runs without an activity of its own can still
 * reach one. onCreate publishes the instance and then registers itself for the callbacks. Created
 * and resumed events set the current activity, and destroy clears it only if it is that same
 * activity. getRootServerUrl reads through instance, so it works only after onCreate has run.
 */
package modolabs.kurogo.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.core.R;
import app.core.settings.AppSettings;

/**
 * The application: keeps the current activity for the code that runs outside of one.
 */
public class KurogoApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until onCreate runs, so static callers such as getRootServerUrl need the application to
     * have been created first.
     */
    public static KurogoApplication instance;

    /**
     * Only AppCompatActivity instances are kept, so a plain Activity resuming leaves the previous
     * value in place.
     */
    private AppCompatActivity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The instance is assigned before callbacks are registered, so it is already set when the
        // first activity event arrives.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The last created or resumed activity, until it is destroyed. Created counts too, so code
     * run from an activity's onCreate (Site.restoreState applying the theme) finds it.
     */
    public AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The server set in "LastRootServer", else the root_server_url setting.
     */
    public static String getRootServerUrl() {
        String lastRootServer = AppSettings.getGlobalPreferences().getString("LastRootServer", null);
        return lastRootServer != null ? lastRootServer : instance.getString(R.string.root_server_url);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            currentActivity = (AppCompatActivity) activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Identity check: if an older activity is destroyed after a newer one has resumed, the
        // newer one stays current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Reusing the resume logic makes an activity current during its own onCreate, before it is
        // ever resumed.
        onActivityResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
