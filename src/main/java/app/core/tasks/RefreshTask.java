/*
 * Fetches "siteinfo" in doInBackground, updates Site's title and home URL, and saves them. Back on
 * the UI thread, it retitles the toolbar and reloads the home page. That last step happens only
 * when the fetch succeeded and the activity is a ModuleActivity.
 */
package app.core.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;

import app.site.Site;

import modolabs.kurogo.activity.ModuleActivity;

/**
 * Fetches the site's title and home URL, stores them, and shows them in the given activity.
 */
public class RefreshTask extends AsyncTask<Void, Void, Boolean> {
    private final Activity activity;

    public RefreshTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        JsonNode info = ApiRequest.get("siteinfo");
        if (info == null) {
            return false;
        }
        if (info.hasNonNull("title")) {
            // A field missing from the answer keeps its current value, but saveSiteInfo still
            // runs.
            Site.siteTitle = info.get("title").asText();
        }
        if (info.hasNonNull("homeURL")) {
            Site.setHomeUrl(info.get("homeURL").asText());
        }
        Site.saveSiteInfo();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean refreshed) {
        // refreshed is false when ApiRequest gave null, and then nothing on screen changes.
        if (refreshed && activity instanceof ModuleActivity) {
            ModuleActivity moduleActivity = (ModuleActivity) activity;
            moduleActivity.getToolbar().setTitle(Site.siteTitle);
            moduleActivity.loadHome();
        }
    }
}
