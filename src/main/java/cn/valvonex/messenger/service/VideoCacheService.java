/*
 * Hands cache commands, built by the static helpers, to VideoCacheManager: submit, delete,
 * force-delete or stop one video, or resume pending jobs when no specific action is given. The
 * service enters the foreground on Android O and later. It queues a resume each time the Wi-Fi
 * supplicant connects, and also on a sticky restart, which delivers a null intent. A flag shared
 * between the main and background threads decides whether a completion toast appears when the
 * service is destroyed.
 */
package cn.valvonex.messenger.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import android.support.v4.app.NotificationCompat;

import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.messenger.R;
import cn.valvonex.messenger.Utility.VideoCacheManager;
import cn.valvonex.streaminforetriever.StreamRetriever;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;

/**
 * Started service that runs video cache jobs. Each request names its action in "cacheaction".
 * Toast and captcha requests are handled at once on the main thread; all others, stop included,
 * are queued to a background thread.
 */
public class VideoCacheService extends Service {

    /**
     * Set true on each start request and false in onDestroy; being static, it is shared by every
     * instance.
     */
    public static boolean running = false;
    private Looper looper;
    private CacheServiceHandler handler;
    /**
     * Read and written only in onStartCommand on the main thread, so only the first non-null
     * intent registers the Wi-Fi receiver and may show the start toast.
     */
    private boolean firstStart = true;
    /**
     * Volatile because the background handler writes it while onDestroy reads it on the main
     * thread; when true, a toast is shown on destroy.
     */
    private volatile boolean showToastOnFinish = false;

    /**
     * Creates a channel with no importance and no badge; it is called only under the Android O
     * check in onCreate.
     */
    private String createChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        chan.setShowBadge(false);
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        return channelId;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showForegroundNotification() { // 创建更改通知栏显示的内容
        String CHANNEL_ID = createChannel("media_cache_service", getString(R.string.service_caching_channel));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        Notification notification = mBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(getString(R.string.service_caching_running))
                .build();
        // Uses foreground notification id 101. The notification has no actions, and the service
        // itself calls stopSelf only for a stop request.
        startForeground(101, notification);
    }

    /**
     * Queues a startcache message, which the handler answers by resuming pending jobs; it is used
     * for a null intent and for each Wi-Fi connect.
     */
    private void sendStartCache() {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("cacheaction", "startcache");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private BroadcastReceiver wifiConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each supplicant change event with the connected extra set queues a resume; a
            // disconnect does nothing.
            if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                    sendStartCache();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        // On Android O and later, startService(Context) uses startForegroundService, and this call
        // meets that API's requirement that the service enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }

        // All queued commands run in order on this one background thread, so the VideoCacheManager
        // calls made from handleMessage never overlap.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new CacheServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver was never registered, as happens when
            // only null intents arrived; the catch keeps that from skipping looper.quit().
            unregisterReceiver(wifiConnectionReceiver);
            if (showToastOnFinish) {
                Toast.makeText(this, "视频缓存处理完毕", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Quitting the looper drops any messages still queued, so requests not yet handled are
        // lost when the service is destroyed.
        looper.quit();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;

        // The manager is configured again on every request, including stop and toast requests,
        // before the action is looked at; the cache directory passed in may be null.
        VideoCacheManager.getInstance().configure(getApplicationContext(), AppUtils.getVideoCacheDir(this));

        if (intent != null) {
            String action = intent.getStringExtra("cacheaction");
            if (firstStart) {
                firstStart = false;
                // The start toast is shown only when the first request names an action other than
                // stop; a bare startService(Context) has no action and shows none.
                if (action != null && !"stopcacheservice".equals(action)) {
                    Toast.makeText(this, "处理视频缓存...", Toast.LENGTH_SHORT).show();
                    showToastOnFinish = true;
                }
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
                // The receiver is registered once per instance, on its first non-null intent.
                registerReceiver(wifiConnectionReceiver, filter);
            }
            // The toast and captcha branches run on the main thread and bypass the queue. A stop
            // waits in the queue behind the requests sent before it.
            if ("stopcacheservice".equals(action)) {
                handler.post(this::stopForegroundAndSelf);
            } else if ("cacheservicetoast".equals(action)) {
                String text = intent.getStringExtra("cacheservicetoast");
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                // The explicit toast replaces the completion toast, also for the requests queued
                // before it.
                handler.post(() -> showToastOnFinish = false);
            } else if ("captcha".equals(action)) {
                // Captcha results are passed straight to StreamRetriever on the main thread, ahead
                // of any queued cache work.
                WebPageResult info = intent.getParcelableExtra("captcha");
                StreamRetriever.getInstance().notifyHandlers(info);
            } else {
                // Every other action, and a request with no action at all, goes to the queue with
                // its extras and start id.
                Message msg = handler.obtainMessage();
                msg.arg1 = startId;
                msg.setData(intent.getExtras());
                handler.sendMessage(msg);
            }
        } else {
            // A sticky restart delivers a null intent, which resumes pending jobs without showing
            // the start toast or registering the Wi-Fi receiver.
            sendStartCache();
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Stops without a start id, so the service ends even if start requests arrived after the stop
     * was queued.
     */
    private void stopForegroundAndSelf() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Passes null headers, so the handler receives null for the headers extra.
     */
    public static void startCaching(Context context, VideoRecord record, String action) {
        startCacheWithExtras(context, record.videoId, record.sourceId, record.title, record.movieGuid, record.getSecondStreamUrl(), null, action);
    }

    public static void startCacheWithExtras(Context context, String videoId, String siteId,
                                            String videoTitle, String guid, String streamPath,
                                            Map<String, String> headers, String action) {
        Intent i = new Intent(context, VideoCacheService.class);
        i.putExtra("cacheaction", action);
        i.putExtra("videoid", videoId);
        i.putExtra("sourceid", siteId);
        i.putExtra("videotitle", videoTitle);
        i.putExtra("videoremotestreampath", streamPath);
        i.putExtra("videomovieguid", guid);
        // The cast requires headers to be a HashMap or null; any other Map type throws
        // ClassCastException here.
        i.putExtra("headers", (HashMap) headers);
        context.startService(i);
    }

    /**
     * Sends no cacheaction, so the request falls through onStartCommand's checks to the queue, and
     * the handler takes the resume-pending-jobs branch.
     */
    public static void startService(Context context) {
        Intent i = new Intent(context, VideoCacheService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * The text is shown at once on the main thread, and a step queued afterwards clears the
     * completion toast.
     */
    public static void showToast(Context context, String toast) {
        Intent i = new Intent(context, VideoCacheService.class);
        i.putExtra("cacheaction", "cacheservicetoast");
        i.putExtra("cacheservicetoast", toast);
        context.startService(i);
    }

    /**
     * The stop is queued behind earlier requests, so those requests are handled before the service
     * stops.
     */
    public static void stopCacheService(Context context) {
        Intent i = new Intent(context, VideoCacheService.class);
        i.putExtra("cacheaction", "stopcacheservice");
        context.startService(i);
    }

    // Handler that receives messages from the thread
    private final class CacheServiceHandler extends Handler {
        public CacheServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String action = null;
            if (bundle != null && bundle.containsKey("cacheaction")) {
                action = bundle.getString("cacheaction");
            }
            // Reached by a startcache message or by a request with no action; for example,
            // startService(Context) sends no extras, which gives a null action.
            if (action == null || "startcache".equals(action)) {
                VideoCacheManager.getInstance().resumePendingJobs();
            } else {
                // The bundle is non-null here because the non-null action was read from it; any
                // missing extra reads as null.
                String video_id = bundle.getString("videoid");
                String site_id = bundle.getString("sourceid");
                String title = bundle.getString("videotitle");
                String internalPath = bundle.getString("videoremotestreampath");
                String guid = bundle.getString("videomovieguid");
                HashMap<String, String> headers = (HashMap<String, String>) bundle.getSerializable("headers");
                // Each action maps to one VideoCacheManager call; clearcache and clear_cache_force
                // differ only in the final boolean.
                if ("requestcache".equals(action)) {
                    VideoCacheManager.getInstance().submit(video_id, site_id, title, guid, internalPath,
                            headers, null, true, false);
                } else if ("clearcache".equals(action)) {
                    VideoCacheManager.getInstance().deleteVideo(video_id, site_id, title, internalPath, guid, false);
                } else if ("clear_cache_force".equals(action)) {
                    VideoCacheManager.getInstance().deleteVideo(video_id, site_id, title, internalPath, guid, true);
                } else if ("stopcache".equals(action)) {
                    VideoCacheManager.getInstance().stopJob(video_id, site_id, title, internalPath, guid);
                }
                // Any action that reaches this branch, including an unknown one, turns the
                // completion toast back on, even if a toast request had cleared it earlier.
                showToastOnFinish = true;
            }
        }
    }
}
