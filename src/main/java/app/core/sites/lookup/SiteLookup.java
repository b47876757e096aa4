/*
 * Resolves links against the current site and wraps the result in a SiteEntry. Site.baseUrl is
 * read at call time, so the results follow the active site.
 */
package app.core.sites.lookup;

import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import app.core.site.SiteEntry;
import app.site.Site;

/**
 * Turns a URL given by the site or the settings into a SiteEntry.
 */
public final class SiteLookup {
    private SiteLookup() {}

    /**
     * A relative URL is resolved against Site.baseUrl; a URL that can't be resolved gives null.
     */
    public static SiteEntry find(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            URL resolved = Site.baseUrl == null ? new URL(url) : new URL(new URL(Site.baseUrl + "/"), url);
            return new SiteEntry(resolved.toString());
        } catch (MalformedURLException e) {
            Log.w("SiteLookup", "Cannot resolve " + url + ": " + e);
            return null;
        }
    }
}
