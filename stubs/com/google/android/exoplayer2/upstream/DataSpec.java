package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer's {@code DataSpec} (not served by any registry the build uses): the
 * region of a URI to read, and how to ask for it.
 */
public final class DataSpec {

    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;
    public static final int HTTP_METHOD_HEAD = 3;

    /**
     * Lets an HTTP source accept a gzip-compressed response.
     */
    public static final int FLAG_ALLOW_GZIP = 1;

    public final Uri uri;
    public final int httpMethod;
    public final byte[] httpBody;
    public final long absoluteStreamPosition;
    public final long position;
    /**
     * The number of bytes to read, or -1 for all of them.
     */
    public final long length;
    public final String key;
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, HTTP_METHOD_GET, null, 0, 0, -1, null, 0);
    }

    public DataSpec(Uri uri, int httpMethod, byte[] httpBody, long absoluteStreamPosition, long position,
                    long length, String key, int flags) {
        // No argument checks are made here, unlike ExoPlayer, whose DataSpec rejects negative
        // positions and a length that is neither positive nor -1.
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + "]";
    }
}
