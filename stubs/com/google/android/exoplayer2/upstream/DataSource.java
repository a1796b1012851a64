package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's {@code com.google.android.exoplayer2.upstream.DataSource} (not served
 * by any registry the build uses): only the members the app calls. A source is opened on a
 * {@link DataSpec}, read in chunks until -1, then closed.
 */
public interface DataSource {

    /**
     * Makes new sources.
     */
    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Returns the number of bytes that can be read from the spec's position, or -1 when unknown.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Returns the number of bytes read, or -1 at the end of the data.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
