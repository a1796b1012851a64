/*
 * Runs a service that owns a MediaWebServer on port 58080 and starts, reconfigures or stops it in
 * response to start requests. The static helpers build intents whose extras carry the command.
 * onStartCommand forwards those extras and the start id to a handler on one background thread, so
 * commands are handled one at a time in arrival order. The server is built once in onCreate, and
 * only when a video cache directory exists; the static serverStopped flag records whether start()
 * is still needed. On Android O and later, a foreground notification offers a stop action and a
 * link to the local server URL.
 */
package cn.valvonex.messenger.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import android.support.v4.app.NotificationCompat;

import cn.valvonex.messenger.R;
import cn.valvonex.messenger.Utility.MediaWebServer;
import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.Utility.VideoCacheManager;
import cn.valvonex.messenger.receiver.NotificationBroadcastReceiver;

import fi.iki.elonen.NanoHTTPD;

import jcifs.smb.SmbFile;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import app.util.AppUtils;

public class HttpServerService extends Service {

    /**
     * Looper of the background thread that handles every command; onDestroy quits it.
     */
    private Looper looper;
    private HttpServiceHandler handler;
    /**
     * Built once in onCreate and left null when there is no video cache directory; both command
     * branches check for null before using it.
     */
    private NanoHTTPD server;

    /**
     * Static, so it is shared by every instance; true whenever the server is not serving. It keeps
     * start() from being called on a server that is already running.
     */
    public static boolean serverStopped = true;

    /**
     * Creates a channel with no importance and no badge. NotificationChannel exists only from
     * Android O, and this is reached only through the O check in onCreate.
     */
    private String createChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.GREEN);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        chan.setShowBadge(false);
        NotificationManager manager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        return channelId;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showForegroundNotification() { // 创建更改通知栏显示的内容
        String CHANNEL_ID = createChannel("media_proxy_service", getString(R.string.service_messaging_proxy_channel));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // This action goes to NotificationBroadcastReceiver, which calls stop(), so the
        // notification's stop button ends the service through the same queued stop request as
        // other callers.
        Intent deleteIntent = new Intent(this, NotificationBroadcastReceiver.class);
        deleteIntent.setAction("notification_stop_proxy_service");
        deleteIntent.putExtra("proxy_service_notification_id", 201);
        // FLAG_IMMUTABLE is added from Android M; FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching pending intent.
        PendingIntent receiverPendingIntent = PendingIntent.getBroadcast(this, 0, deleteIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        // The visit action opens the local server URL in whatever app handles ACTION_VIEW for it.
        String url = AppUtils.getLocalServerUrl(this);
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = mBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(getString(R.string.service_messaging_proxy_running))
                .addAction(0, getString(R.string.service_action_stop), receiverPendingIntent)
                .addAction(new NotificationCompat.Action(0, getString(R.string.service_messaging_visit), pi))
                .build();

        // Notification id 201 is the same number placed in the stop intent's extra.
        startForeground(201, notification);
    }

    /**
     * The server is started either way; the pref, which is false when unset, only decides whether
     * MediaWebServer is put online.
     */
    public static void startIfWifiPushEnabled(Context context) {
        boolean wifiPush = AppUtils.getBooleanPref(context, "pref_accept_wifi_push", false);
        startService(context, wifiPush);
    }

    public static void start(Context context) {
        startService(context, true);
    }

    /**
     * The handler reads the command from the extras, not from the action, so the
     * "actionhttpservicestart" extra must be present for the request to count as a start.
     */
    private static void startService(Context ctx, boolean wifiPush) {
        Intent startSrvIntent = new Intent(ctx, HttpServerService.class);
        startSrvIntent.setAction("actionhttpservicestart");
        startSrvIntent.putExtra("actionhttpservicestart", "actionhttpservicestart");
        startSrvIntent.putExtra("wifi_push", wifiPush);
        ctx.startService(startSrvIntent);
    }

    public static void stop(Context ctx) {
        sendStopIntent(ctx);
    }

    /**
     * The stop intent carries no "actionhttpservicestart" extra, and that absence is what makes
     * the handler treat it as a stop; the stop extra itself is never read.
     */
    public static void sendStopIntent(Context ctx) {
        Intent stopIntent = new Intent(ctx, HttpServerService.class);
        stopIntent.setAction("actionhttpservicestop");
        stopIntent.putExtra("actionhttpservicestop", "actionhttpservicestop");
        ctx.startService(stopIntent);
    }

    /**
     * A pushed link is played on this device instead. Proxied streams are served from /~proxy/, so
     * the server must run; the online flag stays as the Wi-Fi push setting says.
     */
    public static void notifyLocalPlayback(Context context) {
        startIfWifiPushEnabled(context);
    }

    private void stopForegroundAndSelf(int startId) {
        // A start request queued after this stop keeps the service, and its notification.
        if (stopSelfResult(startId)) {
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        // Before Android O, the service is not put in the foreground and no notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }

        // Commands run in order on this single background thread, so a start and a stop never
        // overlap.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new HttpServiceHandler(looper);

        // Without a cache directory the server stays null, and start requests then do nothing.
        String cacheDir = AppUtils.getVideoCacheDir(this);
        if (cacheDir != null) {
            SmbFile smbRoot = null;
            try {
                // Only a malformed URL or an unknown host is caught here; either leaves smbRoot
                // null, and the server is still built without it.
                SmbFile nasRoot = NasUtility.getNasRootFile(getApplicationContext());
                if (nasRoot != null) {
                    smbRoot = new SmbFile(nasRoot, VideoCacheManager.getRemoteSubdir());
                }
            } catch (MalformedURLException | UnknownHostException ue) {
                // serve without the NAS root
            }
            server = new MediaWebServer(null, 58080, new File(VideoCacheManager.resolveDoneRoot(cacheDir)),
                    smbRoot, getCacheDir(), AppUtils.getCacheDir(this, true), getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        // Resetting the static flag lets a later instance, which builds its own server, call
        // start() on its first start request.
        looper.quit();
        serverStopped = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extras and the start id travel in the message. A null intent, as in a sticky
        // restart, leaves the data empty, and the handler reads that as a stop.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        if (intent != null) {
            msg.setData(intent.getExtras());
        }
        handler.sendMessage(msg);
        return START_STICKY;
    }

    // Handler that receives messages from the thread
    private final class HttpServiceHandler extends Handler {
        public HttpServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message.getData() returns an empty bundle when no data was set, so any message
            // without the start key falls through to stop, including one from a null intent.
            Bundle bundle = msg.getData();
            String action = null;
            if (bundle != null && bundle.containsKey("actionhttpservicestart")) {
                action = bundle.getString("actionhttpservicestart");
            }
            if (action == null) {
                action = "actionhttpservicestop";
            }
            if ("actionhttpservicestop".equals(action)) { // 此处可增加stop指定server的功能
                if (server != null) {
                    server.stop();
                    serverStopped = true;
                }
                // Passing this message's start id lets stopSelfResult refuse to stop when a later
                // start request has already arrived.
                stopForegroundAndSelf(msg.arg1);
            } else if ("actionhttpservicestart".equals(action)) {
                try {
                    if (server instanceof MediaWebServer) {
                        // The flag defaults to false, so a start without the wifi_push extra puts
                        // the server offline; this runs on every start, whether the server is
                        // running or not.
                        boolean wifiPush = bundle.getBoolean("wifi_push", false);
                        ((MediaWebServer) server).setOnline(wifiPush);
                    }
                    // A second start while running only updates the online flag. Without a cache
                    // directory no server was built, so there is nothing to start.
                    if (serverStopped && server != null) {
                        serverStopped = false;
                        server.start();
                    }
                } catch (IOException io) {
                    // The flag goes back to true so the next start request tries start() again.
                    serverStopped = true;
                }
            }
        }
    }
}
