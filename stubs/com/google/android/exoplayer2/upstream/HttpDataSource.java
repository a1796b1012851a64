/*
 * Declares none of ExoPlayer's own HttpDataSource methods, such as setRequestProperty or
 * getResponseHeaders.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's {@code HttpDataSource} (not served by any registry the build uses): a
 * {@link DataSource} over HTTP, and the exception its sources throw.
 */
public interface HttpDataSource extends DataSource {

    /**
     * An error while opening, reading or closing an HTTP source.
     */
    class HttpDataSourceException extends IOException {

        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        public final int type;
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, DataSpec dataSpec, int type) {
            super(message);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec, int type) {
            super(cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int type) {
            super(message, cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }
    }
}
