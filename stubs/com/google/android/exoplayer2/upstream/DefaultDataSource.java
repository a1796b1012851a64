package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException;

/**
 * Stand-in for ExoPlayer's {@code DefaultDataSource} (not served by any registry the build uses):
 * reads file URIs (and plain paths), assets ({@code asset:///name} or
 * {@code file:///android_asset/name}), content URIs and http(s) URLs.
 */
public final class DefaultDataSource implements DataSource {

    private static final int MAX_REDIRECTS = 20;
    private static final int TIMEOUT_MILLIS = 8000;

    private final Context context;
    private final boolean allowCrossProtocolRedirects;

    private InputStream in;
    private AssetFileDescriptor assetFileDescriptor;
    private HttpURLConnection connection;
    /**
     * Bytes still to be read, or -1 when unknown.
     */
    private long bytesRemaining;

    public DefaultDataSource(Context context, boolean allowCrossProtocolRedirects) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return openHttp(dataSpec);
        }
        long available;
        String path = uri.getPath();
        if ("asset".equals(scheme)
                || (scheme == null || "file".equals(scheme)) && path != null && path.startsWith("/android_asset/")) {
            path = path.startsWith("/android_asset/") ? path.substring(15) : path.startsWith("/") ? path.substring(1) : path;
            in = context.getAssets().open(path);
            // An asset stream knows how many bytes it has left.
            available = in.available();
        } else if ("content".equals(scheme)) {
            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (assetFileDescriptor == null) {
                throw new FileNotFoundException("Could not open " + uri);
            }
            FileInputStream stream = assetFileDescriptor.createInputStream();
            in = stream;
            available = assetFileDescriptor.getLength();
            if (available == AssetFileDescriptor.UNKNOWN_LENGTH) {
                // A size of 0 means a pipe or socket, whose length is unknown.
                FileChannel channel = stream.getChannel();
                long size = channel.size();
                available = size == 0 ? -1 : size - channel.position();
            }
        } else if (scheme == null || "file".equals(scheme)) {
            File file = new File(path);
            in = new FileInputStream(file);
            available = file.length();
        } else {
            // ExoPlayer's DefaultDataSource also reads rawresource URIs and hands any scheme it
            // does not know to its HTTP source; here such URIs throw.
            throw new IOException("Unsupported URI scheme: " + uri);
        }
        skipFully(in, dataSpec.position);
        if (available != -1) {
            available = Math.max(0, available - dataSpec.position);
        }
        bytesRemaining = dataSpec.length != -1 ? dataSpec.length : available;
        return bytesRemaining;
    }

    private long openHttp(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        int method = dataSpec.httpMethod;
        byte[] body = dataSpec.httpBody;
        HttpURLConnection conn;
        int code;
        int redirects = 0;
        while (true) {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            // Redirects are followed here, so that http <-> https ones can be allowed too.
            conn.setInstanceFollowRedirects(false);
            if (dataSpec.position != 0 || dataSpec.length != -1) {
                conn.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length != -1 ? String.valueOf(dataSpec.position + dataSpec.length - 1) : ""));
            }
            if ((dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) == 0) {
                conn.setRequestProperty("Accept-Encoding", "identity");
            }
            conn.setRequestMethod(method == DataSpec.HTTP_METHOD_POST ? "POST"
                    : method == DataSpec.HTTP_METHOD_HEAD ? "HEAD" : "GET");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Connection and timeout failures leave as plain IOExceptions here, while ExoPlayer's
            // HTTP source wraps them in an HttpDataSourceException.
            code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            boolean redirect = code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!redirect || location == null) {
                break;
            }
            conn.disconnect();
            if (++redirects > MAX_REDIRECTS) {
                throw new HttpDataSourceException("Too many redirects: " + redirects, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            URL next = new URL(url, location);
            if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                throw new HttpDataSourceException("Disallowed cross-protocol redirect (" + url.getProtocol() + " to "
                        + next.getProtocol() + ")", dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            url = next;
            // A 303, or a 301/302 after a POST, continues as a GET without the body.
            if (code == 303 || (method == DataSpec.HTTP_METHOD_POST && (code == 301 || code == 302))) {
                method = DataSpec.HTTP_METHOD_GET;
                body = null;
            }
        }
        // A non-2xx answer throws the plain HttpDataSourceException here, unlike ExoPlayer, which
        // throws its InvalidResponseCodeException carrying the code and headers.
        if (code < 200 || code > 299) {
            conn.disconnect();
            throw new HttpDataSourceException("Response code: " + code, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        connection = conn;
        in = conn.getInputStream();
        // A server that ignored the Range header answers 200 from the start.
        long skip = code == 200 ? dataSpec.position : 0;
        long contentLength = conn.getContentLengthLong();
        skipFully(in, skip);
        if (dataSpec.length != -1) {
            bytesRemaining = dataSpec.length;
        } else {
            bytesRemaining = contentLength != -1 ? Math.max(0, contentLength - skip) : -1;
        }
        return bytesRemaining;
    }

    private static void skipFully(InputStream stream, long count) throws IOException {
        byte[] scratch = null;
        while (count > 0) {
            long skipped = stream.skip(count);
            if (skipped <= 0) {
                if (scratch == null) {
                    scratch = new byte[4096];
                }
                int read = stream.read(scratch, 0, (int) Math.min(scratch.length, count));
                if (read == -1) {
                    throw new EOFException();
                }
                skipped = read;
            }
            count -= skipped;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return -1;
        }
        if (bytesRemaining != -1) {
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read = in.read(buffer, offset, readLength);
        // An early end gives -1 even while bytesRemaining is still positive; ExoPlayer's file,
        // asset and HTTP sources throw an EOFException in that case.
        if (read == -1) {
            return -1;
        }
        if (bytesRemaining != -1) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        try {
            if (in != null) {
                in.close();
            }
        } finally {
            in = null;
            try {
                if (assetFileDescriptor != null) {
                    assetFileDescriptor.close();
                }
            } finally {
                assetFileDescriptor = null;
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    }
}
