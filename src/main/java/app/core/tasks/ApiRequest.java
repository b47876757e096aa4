/*
 * Makes one blocking GET per call and parses the body with Jackson. The site tasks call it from
 * their background threads. Every failure ends in a logged null, so callers only need to check for
 * null.
 */
package app.core.tasks;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.site.Site;

/**
 * Fetches JSON from the site's API: Site.baseUrl + "/api/" + name.
 */
final class ApiRequest {
    private static final String LOG_TAG = "ApiRequest";
    /**
     * Ten seconds each for connecting and for reading.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private ApiRequest() {}

    /**
     * Null when the server can't be reached, answers with an error, or sends something other
     * than a JSON object; the failure is logged.
     */
    static JsonNode get(String name) {
        final String url = Site.baseUrl + "/api/" + name;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // HttpURLConnection throws here for an error status, and that lands in the catch
            // below.
            try (InputStream in = connection.getInputStream()) {
                JsonNode result = new ObjectMapper().readTree(in);
                if (result != null && result.isObject()) {
                    return result;
                }
                Log.e(LOG_TAG, "Error fetching " + url + ": not a JSON object");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error fetching " + url + ": " + e.toString());
        }
        return null;
    }
}
