/*
 * Implements ExoPlayer's HttpDataSource with one HttpURLConnection per open call, following
 * redirects by hand and streaming the body through read until close. An optional init segment is
 * put in front of the body: open decides whether it applies, read hands it out before any network
 * bytes, and the reported length counts it. open must come before read. Request properties set
 * between opens apply to the next open.
 */
package lib.ui.subs;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The player's HTTP source over HttpURLConnection. A given init segment is served before the body
 * when reading starts at position 0.
 */
public class MultiSourceHttpDataSource implements HttpDataSource {

    /**
     * This is the most 3xx hops that one open follows before it fails.
     */
    private static final int MAX_REDIRECTS = 20;

    private final Uri defaultUri;
    private final String userAgent;
    private final byte[] initSegment;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> requestProperties = new HashMap<String, String>();

    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream in;
    /**
     * This is the next index into initSegment to serve, or -1 when the segment is not served for
     * this open.
     */
    private int initOffset;

    public MultiSourceHttpDataSource(Uri uri, String userAgent, byte[] initSegment, int connectTimeoutMillis,
                                     int readTimeoutMillis, boolean allowCrossProtocolRedirects,
                                     Map<String, String> defaultRequestProperties) {
        this.defaultUri = uri;
        this.userAgent = userAgent;
        // An empty segment is stored as null, so the code below treats it as absent.
        this.initSegment = initSegment != null && initSegment.length > 0 ? initSegment : null;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        if (defaultRequestProperties != null) {
            requestProperties.putAll(defaultRequestProperties);
        }
    }

    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    /**
     * Returns the bytes that will be read (init segment included), or -1 when unknown.
     */
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        // A DataSpec without a uri falls back to the one given at construction.
        Uri uri = dataSpec.uri != null ? dataSpec.uri : defaultUri;
        try {
            URL url = new URL(uri.toString());
            int redirects = 0;
            while (true) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeoutMillis);
                connection.setReadTimeout(readTimeoutMillis);
                // Redirects are handled by the loop rather than by HttpURLConnection. This way the
                // hop limit and the protocol check apply, and headers are set again on every hop.
                connection.setInstanceFollowRedirects(false);
                for (Map.Entry<String, String> e : requestProperties.entrySet()) {
                    connection.setRequestProperty(e.getKey(), e.getValue());
                }
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                // For example, position 100 with length 50 asks for bytes=100-149, position 100
                // with length -1 asks for bytes=100-, and position 0 with length -1 sends no
                // Range.
                if (dataSpec.position > 0 || dataSpec.length != -1) {
                    String range = "bytes=" + dataSpec.position + "-";
                    if (dataSpec.length != -1) {
                        range += (dataSpec.position + dataSpec.length - 1);
                    }
                    connection.setRequestProperty("Range", range);
                }
                int code = connection.getResponseCode();
                // Codes 300 to 308, except 304, count as redirects. A 304 falls through to the
                // check below and fails as non-2xx.
                if (code >= 300 && code <= 308 && code != 304) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    // The count is raised before following, so the 21st redirect fails.
                    if (location == null || ++redirects > MAX_REDIRECTS) {
                        throw new HttpDataSourceException("Too many redirects or no location", dataSpec, HttpDataSourceException.TYPE_OPEN);
                    }
                    // Location is resolved against the current URL, so a relative path keeps the
                    // host and protocol.
                    URL next = new URL(url, location);
                    // Unless allowed, a hop between http and https in either direction fails the
                    // open.
                    if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                        throw new HttpDataSourceException("Cross-protocol redirect", dataSpec, HttpDataSourceException.TYPE_OPEN);
                    }
                    url = next;
                    continue;
                }
                if (code < 200 || code > 299) {
                    connection.disconnect();
                    throw new HttpDataSourceException("Response code: " + code, dataSpec, HttpDataSourceException.TYPE_OPEN);
                }
                break;
            }
            in = connection.getInputStream();
            // The segment is served only when reading starts at byte 0. A DataSpec at any other
            // position gets server bytes only.
            initOffset = dataSpec.position == 0 && initSegment != null ? 0 : -1;
            long length = connection.getContentLengthLong();
            // A known length grows by the segment size: a 1000-byte body with a 200-byte segment
            // reports 1200. An unknown length stays -1.
            if (length >= 0 && initOffset == 0) {
                length += initSegment.length;
            }
            return length;
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        // Init bytes come first and may take several reads: with 200 bytes and reads of 128, the
        // first call returns 128, the second 72, and the third reads from the network stream.
        if (initOffset >= 0 && initOffset < initSegment.length) {
            int n = Math.min(readLength, initSegment.length - initOffset);
            System.arraycopy(initSegment, initOffset, buffer, offset, n);
            initOffset += n;
            return n;
        }
        try {
            // At the end of the body the stream's -1 is passed through unchanged.
            return in.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
        } finally {
            in = null;
            // Because this runs in finally, a failed close still drops the stream and disconnects.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
