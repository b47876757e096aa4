/*
 * Small URL string helpers.
 */
package app.core.util;

import android.net.Uri;

public final class UrlUtils {
    private UrlUtils() {}

    public static String stripQuery(String url) {
        int query = url.indexOf('?');
        // Everything from the first ? onward is dropped, including any fragment, e.g. "/a?b=1#c"
        // gives "/a".
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * "host:port", or just "host" when the URL names no port.
     */
    public static String hostAndPort(Uri uri) {
        return uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }
}
