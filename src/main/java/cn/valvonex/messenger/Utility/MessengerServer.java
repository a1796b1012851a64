/*
 * Embeds a NanoHTTPD server that turns a browser form into a link opened on this device.
 * getPushPage returns the form, and servePush accepts its POST only while online is true,
 * broadcasts the title and link inside the app package, and opens the link on the main thread.
 * When a folder is given, upload temp files are created in it and deleted together when NanoHTTPD
 * clears the manager. Two Response subclasses tie the release of an upstream connection or a file
 * descriptor to the response's close, and codeStatus wraps any numeric status.
 */
package cn.valvonex.messenger.Utility;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.util.AppUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * NanoHTTPD base of MediaWebServer: the Wi-Fi push part. It keeps the online flag, serves the /m page
 * and takes the POST to /~messenger/ with the form fields title and applink (see
 * ProjectionBaseActivity.sendAppLink). Upload temp files go to filedir.
 */
public class MessengerServer extends NanoHTTPD {

    /** True while this device accepts Wi-Fi pushes (pref_accept_wifi_push). */
    protected boolean online;
    /**
     * Kept for the server's lifetime; servePush uses it for the package name, the broadcast and
     * openLink.
     */
    protected final Context context;
    private final File fileDir;

    public MessengerServer(String host, int port, File filedir, Context context) {
        super(host, port);
        this.context = context;
        this.fileDir = filedir;
        if (filedir != null) {
            // Installed only when a folder is given; otherwise NanoHTTPD keeps its default temp
            // file manager.
            setTempFileManagerFactory(new TempFileManagerFactory() {
                @Override
                public TempFileManager create() {
                    return new DirTempFileManager();
                }
            });
        }
    }

    /** The page a browser gets at /m: a form that pushes a link to this device. */
    public String getPushPage() {
        // Build.MODEL names the device in the heading so the sender sees the target; the form's
        // action and field names are exactly what servePush reads.
        return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Wi-Fi推送</title></head><body><h3>推送到 " + Build.MODEL + "</h3>"
                + "<form method=\"post\" action=\"/~messenger/\">"
                + "标题：<br/><input type=\"text\" name=\"title\"/><br/>"
                + "链接：<br/><textarea name=\"applink\" rows=\"4\" cols=\"40\"></textarea><br/>"
                + "<input type=\"submit\" value=\"发送\"/></form></body></html>";
    }

    /**
     * POST /~messenger/: opens the pushed link on this device and tells the app. NanoHTTPD hands the
     * form fields in parms. A refused push answers with an empty body, which the sender counts as failed.
     */
    public Response servePush(String uri, Map parms, Map files) {
        // A switched-off device and a wrong path both answer 404 with an empty body, so the sender
        // cannot tell them apart.
        if (!online || !uri.startsWith("/~messenger/"))
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
        final String title = (String) parms.get("title");
        final String applink = (String) parms.get("applink");
        // A missing title is allowed and travels as a null extra; only an empty or missing applink
        // is refused, with 400.
        if (TextUtils.isEmpty(applink))
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");

        Intent intent = new Intent("cn.valvonex.messenger.NOTIFY_PUSH_MESSAGE_ACTION");
        // setPackage limits the broadcast to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("title", title);
        intent.putExtra("applink", applink);
        context.sendBroadcast(intent);
        // NanoHTTPD serves requests on its own worker threads, so the link is posted to the main
        // looper, and the response is sent without waiting for it to open.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppUtils.openLink(context, applink);
            }
        });
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "已接收");
    }

    private class DirTempFileManager implements TempFileManager {
        /**
         * Records every temp file of one request so that clear can delete them all; a failed
         * delete is ignored, and the list is emptied anyway.
         */
        private final List<TempFile> files = new ArrayList<>();

        @Override
        public void clear() {
            for (TempFile file : files) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
            files.clear();
        }

        @Override
        public TempFile createTempFile(String hint) throws Exception {
            // The hint is ignored; DefaultTempFile picks its own name inside fileDir.
            TempFile file = new DefaultTempFile(fileDir);
            files.add(file);
            return file;
        }
    }

    /** Relays an upstream connection; closing the response disconnects it. */
    public static class ConnectionResponse extends Response {
        private final HttpURLConnection conn;

        public ConnectionResponse(IStatus status, String mime, HttpURLConnection conn) throws IOException {
            // A null status takes the upstream code and message, so for example 206 passes through
            // unchanged; getContentLengthLong gives -1 when the upstream length is unknown.
            super(status != null ? status : codeStatus(conn.getResponseCode(), conn.getResponseMessage()),
                    mime, bodyOf(conn), conn.getContentLengthLong());
            this.conn = conn;
        }

        private static InputStream bodyOf(HttpURLConnection conn) throws IOException {
            // Codes of 400 and up read the error stream, since getInputStream throws for them.
            return conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        }

        @Override
        public void close() throws IOException {
            // The finally block makes the disconnect happen even when closing the body stream
            // throws.
            try {
                super.close();
            } finally {
                conn.disconnect();
            }
        }
    }

    /** Serves a content:// descriptor; contentLength -1 sends it chunked. Closing closes the descriptor. */
    public static class DescriptorResponse extends Response {
        private final AssetFileDescriptor assetFd;

        public DescriptorResponse(IStatus status, String mime, FileInputStream fis,
                                  AssetFileDescriptor assetFd, long contentLength) {
            super(status, mime, fis, contentLength);
            this.assetFd = assetFd;
        }

        @Override
        public void close() throws IOException {
            // The descriptor is closed after the stream, even when closing the stream throws.
            try {
                super.close();
            } finally {
                assetFd.close();
            }
        }
    }

    /** Status.lookup gives null for codes outside the enum; those keep their own code. */
    static Response.IStatus codeStatus(final int code, final String message) {
        // Example: code 599 with a null message gives the description "599 " and request status
        // 599.
        return new Response.IStatus() {
            @Override
            public String getDescription() {
                return code + " " + (message != null ? message : "");
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
    }
}
