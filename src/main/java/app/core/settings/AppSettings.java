/*
 * Opens the app's SharedPreferences through the application instance. There is one global store
 * for app-wide values such as the last base URL and the API flag, and one private store per site,
 * named after the site id.
 */
package app.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

import modolabs.kurogo.application.KurogoApplication;

/**
 * App-wide settings and one preference store per site.
 */
public final class AppSettings {
    private static final String GLOBAL_PREFERENCES = "AppSettings";
    private static final String SITE_PREFERENCES = "Site_";

    private AppSettings() {}

    public static SharedPreferences getGlobalPreferences() {
        return KurogoApplication.instance.getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * E.g. siteId "demo" opens the store "Site_demo"; a null site id gives null, so callers must
     * check for it.
     */
    public static SharedPreferences getSitePreferences(String siteId) {
        if (siteId == null) {
            return null;
        }
        return KurogoApplication.instance.getSharedPreferences(SITE_PREFERENCES + siteId, Context.MODE_PRIVATE);
    }

    public static void setLastBaseUrl(String url) {
        getGlobalPreferences().edit().putString("LastBaseUrl", url).apply();
    }

    /**
     * The server's modern API is the default; false selects the legacy one.
     */
    public static boolean isModernApi() {
        return getGlobalPreferences().getBoolean("ModernApi", true);
    }
}
