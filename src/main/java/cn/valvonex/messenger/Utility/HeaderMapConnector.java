/*
 * Adds request headers per URL to each HTTP connection the image downloader opens. The extra
 * object passed with a download is read as a map from regex Pattern to a header map.
 * createConnection builds the connection through the base downloader, then applyRequestHeaders
 * copies the headers of the first pattern matching the URL onto it.
 */
package cn.valvonex.messenger.Utility;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class HeaderMapConnector extends BaseImageDownloader {
    public HeaderMapConnector(Context context) {
        super(context);
    }

    // The first URL pattern that matches supplies the request headers.
    private void applyRequestHeaders(HttpURLConnection conn, Map headerMap) {
        if (headerMap == null || headerMap.size() == 0) return;
        String url = conn.getURL().toString();
        Iterator iter = headerMap.keySet().iterator();
        while (iter.hasNext()) {
            Pattern pattern = (Pattern) iter.next();
            // matches() needs the whole URL to fit the pattern, not just a substring. Which key
            // counts as first depends on the map's iteration order.
            if (pattern.matcher(url).matches()) {
                Map<String, String> requestProperties = (Map<String, String>)headerMap.get(pattern);
                if (requestProperties != null ) {
                    Set<Map.Entry<String, String>> entries = requestProperties.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                // Stops after the first matching pattern even when its value is null, so later
                // patterns are never tried.
                return;
            }
        }
    }

    @Override
    protected HttpURLConnection createConnection(String urlStr, Object param) throws IOException {
        HttpURLConnection conn = super.createConnection(urlStr, param);
        // A null param passes the cast and is ignored. A param that is not a Map throws
        // ClassCastException here.
        applyRequestHeaders(conn, (Map) param);
        return conn;
    }
}
