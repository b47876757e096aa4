/*
 * Parses a URL once, at construction, into its path and a map of decoded query parameters, and
 * keeps the raw URL for getUrl and toString. ModuleActivity wraps each bridge request in one, and
 * SiteLookup wraps each resolved site URL.
 */
package app.core.site;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed URL: a bridge request or a page of the site.
 */
public class SiteEntry {
    private final String url;
    private final String path;
    /**
     * Insertion-ordered, so names come back in the order they first appear in the query.
     */
    private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

    /**
     * A null URL is a site without one (Site.switchSite then uses the root server).
     */
    public SiteEntry(String url) {
        this.url = url;
        Uri parsed = url == null ? null : Uri.parse(url);
        this.path = parsed == null ? null : parsed.getPath();
        // The encoded query is split before decoding, so an encoded %26 or %3D inside a value does
        // not split it.
        String query = parsed == null ? null : parsed.getEncodedQuery();
        if (query != null) {
            // Repeated names keep every value, in the order given.
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int split = pair.indexOf('=');
                // E.g. "a=1&b&a=x%20y" gives a → ["1", "x y"] and b → [""].
                String name = decode(split < 0 ? pair : pair.substring(0, split));
                String value = split < 0 ? "" : decode(pair.substring(split + 1));
                List<String> values = parameters.get(name);
                if (values == null) {
                    values = new ArrayList<String>();
                    parameters.put(name, values);
                }
                values.add(value);
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as "%zz" makes the decode fail, and the text is then kept
            // undecoded.
            return text;
        }
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        // Only the first value of a repeated name is returned.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public boolean hasParameter(String name) {
        return parameters.containsKey(name);
    }

    @Override
    public String toString() {
        return url;
    }
}
