/*
 * Starts video playback from several sources and records what the player reports back.
 * playVideoItem takes the first usable source in order (local cache, NAS, then online), and for
 * online items it may first post one of the network warning tasks. fetchAndPlayStream either plays
 * a direct URL or asks the StreamRetriever singleton, whose answer arrives at streamInfoHandler.
 * Every launch ends in playUris, which chooses between a plain ACTION_VIEW intent and a
 * header-carrying intent for Player2Activity or an external player. Static fields hold the one
 * pending lookup and the last playlist, which handlePlayerResult reads when it stores position,
 * playlist index and length; callback handlers get message 10 when work starts and 11 when it ends
 * or is handed to a dialog.
 */
package cn.valvonex.messenger.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.HttpUtil;
import util.RequestCodes;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.messenger.R;
import cn.valvonex.messenger.service.HttpServerService;
import cn.valvonex.player2.Player2Activity;
import cn.valvonex.streaminforetriever.StreamRetriever;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has only static members, so one pending lookup and one last playlist exist per
 * process, and each fetchAndPlayStream call replaces the previous call's activity, video id and
 * callback.
 */
public abstract class PlayerLauncher {
    /**
     * Set by every playUris call, so after a multi-part launch handlePlayerResult can find the
     * played item's index by looking up the URI the player returns.
     */
    private static Uri[] lastUris;
    /**
     * Pending-lookup state, written by fetchAndPlayStream or setCallbacks and cleared by
     * streamInfoHandler after a result, or by release when the owning activity goes away.
     */
    private static Activity currentActivity;
    /**
     * Compared with the result's videoid, so a result for an earlier request is not played once a
     * newer request has replaced it.
     */
    private static String currentVideoId;
    /**
     * Receives message 11 when the pending lookup ends, then is set to null so it is notified at
     * most once per lookup.
     */
    private static Handler callbackHandler;

    /**
     * Receives the stream address resolved by the StreamRetriever and starts playback.
     */
    private static Handler streamInfoHandler = new Handler(new Handler.Callback() {
        // The Handler is created without an explicit Looper, so it runs on the looper of the
        // thread that first initializes PlayerLauncher. A what of 1 carries a WebPageResult in
        // obj; any other value is a failure.
        @Override
        public boolean handleMessage(Message msg) {
            // After release or a finished lookup, currentActivity is null, so a late result is
            // dropped without playback and without message 11.
            if (currentActivity == null) return true;

            Bundle data = msg.getData();
            String videoId = data.getString("videoid");
            String sourceId = data.getString("sourceid");

            if (1 == msg.what) {
                WebPageResult result = (WebPageResult) msg.obj;
                String streamUrl = result.getStreamUrl();
                String userAgent = result.getUserAgent();
                String streamTitle = data.getString("streamtitle");
                int initialPlaybackTime = AppUtils.parseLeadingInt(data.getString("initplaybacktime"));
                boolean preferSoftwareDecoding = data.getBoolean("software");

                // A mismatch means fetchAndPlayStream has since started another video, so playback
                // is skipped; the notify-and-clear steps below still run.
                if (videoId.equals(currentVideoId)) {
                    // Here the address text is itself an M3U playlist. It is written to s.m3u8 in
                    // the cache dir and played as "~icache/s.m3u8", which buildCachePath turns
                    // into a local server URL.
                    if (streamUrl.startsWith("#EXTM3U")) {
                        File playlistFile = new File(currentActivity.getCacheDir(), "s.m3u8");
                        AppUtils.writeStringToFile(playlistFile, streamUrl);
                        playCachedStreamWithHeaders(currentActivity, "~icache/s.m3u8", streamTitle, userAgent, result.getStreamUrlCookie(), result.getStreamUrlReferer(), initialPlaybackTime, preferSoftwareDecoding);
                    } else if (streamUrl.startsWith("weburl://")) {
                        AppUiHelper.openBrowser(currentActivity, streamUrl.substring(9), "\u65e0\u6cd5\u76f4\u63a5\u64ad\u653e\u89c6\u9891\uff0c\u4e3a\u60a8\u6253\u5f00\u539f\u59cb\u89c6\u9891\u9875\u9762");
                    } else {
                        Uri[] urisToPlay;
                        if (streamUrl.startsWith("{") && (streamUrl.endsWith("}\n") || streamUrl.endsWith("}"))) {
                            urisToPlay = new Uri[]{Uri.parse(streamUrl)};
                        } else {
                            String[] urls = streamUrl.split(" ");
                            urisToPlay = new Uri[urls.length];
                            for (int i = 0; i < urls.length; i++) {
                                urisToPlay[i] = Uri.parse(urls[i]);
                            }
                        }
                        // An empty user agent is replaced by the fixed iPad agent string, the same
                        // one fetchAndPlayStream uses for direct URLs.
                        playUris(currentActivity, urisToPlay, initialPlaybackTime, streamTitle, result.getStreamUrlCookie(), result.getStreamUrlReferer(), TextUtils.isEmpty(userAgent) ? "AppleCoreMedia/1.0.0.11B554a (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)" : userAgent, preferSoftwareDecoding);
                    }
                }
            } else {
                // Any what other than 1 only shows the failure toast; the callback is still
                // notified and the state still cleared below.
                Toast.makeText(currentActivity, "\u65e0\u6cd5\u83b7\u53d6\u89c6\u9891\u5730\u5740\uff0c\u89c6\u9891\u6682\u65f6\u65e0\u6cd5\u64ad\u653e\u3002", Toast.LENGTH_LONG).show();
            }

            // This runs for played, skipped and failed results alike, so the caller gets message
            // 11 with the tab-joined source and video id.
            if (callbackHandler != null) {
                callbackHandler.obtainMessage(11, VideoRecord.joinWithTab(sourceId, videoId)).sendToTarget();
                callbackHandler = null;
            }
            // Clearing ends the lookup; any further message for it returns at the null check
            // above.
            currentActivity = null;
            currentVideoId = null;
            return true;
        }
    });

    /**
     * Launches with internalPlayer go through AppUtils.startActivitySafely, and other launches
     * through startActivityForResult. Both use RequestCodes.PLAY_VIDEO, so the player's result
     * comes back under that code.
     */
    private static void startPlayerActivity(Activity activity, Intent intent, boolean fallbackToMxAd, boolean internalPlayer) {
        try {
            if (internalPlayer) {
                AppUtils.startActivitySafely(activity, intent, RequestCodes.PLAY_VIDEO);
            } else {
                activity.startActivityForResult(intent, RequestCodes.PLAY_VIDEO);
            }
        } catch (ActivityNotFoundException e) {
            // retry with the free MX Player build
            if (fallbackToMxAd) {
                // Only a missing activity is caught. Without fallbackToMxAd the launch ends
                // silently, and if the retry also fails, its exception reaches the caller.
                intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ActivityScreen");
                activity.startActivityForResult(intent, RequestCodes.PLAY_VIDEO);
            }
        }
    }

    /**
     * Counterpart of startHttpServer; handlePlayerResult calls it once the player returns
     * RESULT_OK.
     */
    public static void stopHttpServer(Context context) {
        HttpServerService.stop(context);
    }

    /**
     * Lets a caller register the pending activity and callback without starting a lookup; release
     * undoes this for the same activity.
     */
    public static void setCallbacks(Activity activity, Handler handler) {
        currentActivity = activity;
        callbackHandler = handler;
    }

    /**
     * Returns true when the plain ACTION_VIEW route should be used: for a null or empty list, when
     * any http URI ends in .avi, .rm, .rmvb or .wmv, or when projecting is on and the first URI is
     * http. For example, a single http .mp4 with projecting off gives false, so the external route
     * is taken.
     */
    private static boolean canUseSimpleIntent(Context context, Uri[] uris) {
        if (uris == null || uris.length == 0) {
            return true;
        }
        boolean projecting = AppUtils.isProjectingEnabled(context);
        // The extension check runs only when the first URI starts with "http", which also matches
        // https. getLastPathSegment leaves out the query, so "a.wmv?x=1" still matches.
        boolean http = uris[0].toString().startsWith("http");
        boolean notSupported = false;
        if (http) {
            for (Uri uri : uris) {
                String path = uri.getLastPathSegment();
                if (path != null && (path.endsWith(".avi") || path.endsWith(".rm") || path.endsWith(".rmvb") || path.endsWith(".wmv"))) {
                    notSupported = true;
                    break;
                }
            }
        }
        return notSupported || (projecting && http);
    }

    /**
     * State is cleared only when the given activity is the recorded one, so an older activity
     * going away cannot cancel a newer activity's lookup.
     */
    public static void release(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
            callbackHandler = null;
            currentVideoId = null;
        }
    }

    /**
     * Used by launchExternalPlayer when an external player is required and neither package is
     * installed. The positive button passes packageName and url to
     * NasUtility.openInMarketOrBrowser; the negative button stores
     * AppUtils.setAvoidMxPlayer(context, true) and then shows a toast.
     */
    private static void showMissingPlayerDialog(final Context context, int messageResId, final String packageName, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("\u9700\u8981\u89c6\u9891\u64ad\u653e\u5668");
        builder.setMessage(context.getResources().getString(messageResId));
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_mxplayer);
        builder.setView(imageView);

        builder.setPositiveButton("\u524d\u5f80\u5e94\u7528\u5e02\u573a\u5b89\u88c5", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                NasUtility.openInMarketOrBrowser(context, packageName, url);
            }
        });
        builder.setNeutralButton("\u53d6\u6d88\uff08\u81ea\u5df1\u5b89\u88c5\uff09", null);
        builder.setNegativeButton("\u5df2\u77e5\u4e0d\u80fd\u7528MX\u64ad\u653e\u5668", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppUtils.setAvoidMxPlayer(context, true);
                Toast.makeText(context, "\u8bbe\u7f6e\u5df2\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5\u64ad\u653e\u3002\n\u6709\u95ee\u9898\u67e5\u770b\u3010\u9996\u9875\u53f3\u4e0a\u89d2\u3011\u5e2e\u52a9\u9875\u9762\u3002", Toast.LENGTH_LONG).show();
            }
        });
        builder.show();
    }

    /**
     * Returns false, which sends launchExternalPlayer past its decode-mode block and into the
     * Player2Activity branch.
     */
    private static final boolean isExternalPlayerRequired() {
        return false;
    }

    /**
     * Stores the playlist index in the lowest byte of the position.
     */
    public static int withResumeIndex(int position, int resumeIndex) {
        // A negative index, such as indexOf finding nothing, leaves the position as is. Otherwise
        // the low byte is cleared and the index added: 123456 with index 2 gives 123392 + 2 =
        // 123394. The index must stay within 0 to 255 to fit in that byte.
        if (resumeIndex < 0) {
            return position;
        }
        return ((~0xFF) & position) + resumeIndex;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns a local-server URL for a record the cache manager reports as cached, or null. A
     * stored primary stream URL wins; without one, the done folder for the record's key is
     * searched for s.mp4 and then s.m3u8, so when both exist the mp4 is played.
     */
    public static String getLocalPlayPath(Context context, VideoRecord videoRecord) {
        if (VideoCacheManager.getInstance().isCachedLocally(videoRecord.videoId, videoRecord.sourceId)) {
            String localUrl = videoRecord.getPrimaryStreamUrl();
            if (TextUtils.isEmpty(localUrl)) {
                String storagePath = AppUtils.getVideoCacheDir(context);
                if (AppUtils.isNotEmpty(storagePath)) {
                    String key = VideoCacheManager.buildKey(videoRecord.videoId, videoRecord.sourceId);
                    String cacheDir = VideoCacheManager.resolveDoneRoot(storagePath) + key + "/";
                    if (new File(cacheDir, "s.mp4").exists()) {
                        localUrl = key + "/" + "s.mp4";
                    } else if (new File(cacheDir, "s.m3u8").exists()) {
                        localUrl = key + "/" + "s.m3u8";
                    }
                }
            }
            if (AppUtils.isNotEmpty(localUrl)) {
                return buildCachePath(context, localUrl);
            }
        }
        return null;
    }

    /**
     * URL-encodes each path element and builds the address on the local HTTP server.
     */
    public static String buildCachePath(Context context, String path) {
        // Encoding each element separately keeps "/" as the separator while escaping everything
        // else. String.split drops trailing empty elements, so "a/b/" comes back as "a/b".
        String[] elements = path.split("/");
        for (int i = 0, elementsLength = elements.length; i < elementsLength; i++) {
            elements[i] = AppUtils.urlEncode(elements[i]);
        }
        String relativePath = AppUtils.joinArray(elements, "/");
        return AppUtils.localServerUrl(context, relativePath);
    }

    public static String getOfflineOrNasUrl(Context context, VideoRecord videoRecord, Boolean allowOffline) {
        // When allowOffline is true, the method returns null unless AppUtils.isEmulatorOnWifi is
        // true. A null Boolean throws on unboxing.
        if (allowOffline && !AppUtils.isEmulatorOnWifi(context)) {
            return null;
        }
        String urlBase = AppUtils.getNasVideoUrl(context);
        String key = VideoCacheManager.buildKey(videoRecord.videoId, videoRecord.sourceId);
        String sourceDir = AppUtils.urlEncode(key) + "/";
        // The NAS HTTP copy is used only when the key folder has a ".complete" marker. s.mp4 is
        // tried before s.m3u8, and if neither is reachable the NasUtility check below still runs.
        if (AppUtils.isNotEmpty(urlBase) && HttpUtil.isAvailable(urlBase + sourceDir + ".complete")) {
            String nasUrl = urlBase + sourceDir + "s.mp4";
            if (HttpUtil.isAvailable(nasUrl)) {
                return nasUrl;
            }
            nasUrl = urlBase + sourceDir + "s.m3u8";
            if (HttpUtil.isAvailable(nasUrl)) {
                return nasUrl;
            }
        }
        if (NasUtility.isDownloadComplete(context, videoRecord.videoId, videoRecord.sourceId)) {
            String fName = NasUtility.findStreamFile(context, videoRecord.videoId, videoRecord.sourceId);
            return buildCachePath(context, "~nas/" + key + "/" + fName);
        }
        return null;
    }

    /**
     * Every launch path ends here. lastUris is recorded first, then canUseSimpleIntent chooses the
     * plain intent or the header-carrying one. A null or empty array goes to launchSimplePlayer,
     * where uris[0] throws and its catch shows the toast.
     */
    public static void playUris(final Activity activity, Uri[] urisToPlay, final int initialPlaybackTime, final String streamTitle, String streamUrlCookie, String streamUrlReferer, String userAgent, boolean preferSoftwareDecoding) {
        lastUris = urisToPlay;
        if (canUseSimpleIntent(activity, urisToPlay)) {
            launchSimplePlayer(activity, urisToPlay, streamTitle, initialPlaybackTime);
        } else {
            launchExternalPlayer(activity, urisToPlay, initialPlaybackTime, streamTitle, streamUrlCookie, streamUrlReferer, userAgent, preferSoftwareDecoding);
        }
    }

    /**
     * Builds an ACTION_VIEW intent limited to AppUtils.getProjectingPackageName and starts it only
     * if some activity matches. With no match, or on any exception, a short toast is shown
     * instead.
     */
    public static void launchSimplePlayer(Context context, Uri[] uris, String title, int initialPlaybackTime) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uris[0], "video/*");
            intent.putExtra("title", title);
            // With several URIs, each part is named "title  i/n"; three parts of "T" give "T  1/3"
            // through "T  3/3". The low byte of initialPlaybackTime picks the part to start from.
            if (uris.length > 1) {
                String[] names = new String[uris.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = title + "  " + (i + 1) + "/" + names.length;
                }
                intent.putExtra("video_list.name", names);
                intent.putExtra("video_list", uris);
                intent.putExtra("uri_list", uris);
                // For example, 123394 & 0xFF is 2, so with three parts the data URI becomes
                // uris[2]. An index past the end falls back to 0.
                int resumeIndex = initialPlaybackTime & 0xFF;
                if (resumeIndex >= uris.length) {
                    resumeIndex = 0;
                } else if (resumeIndex != 0) {
                    intent.setData(uris[resumeIndex]);
                }
                intent.putExtra("resume_index", resumeIndex);
            }
            // The full value, low byte included, is sent as the position; 0 and negative values
            // such as -1 send no position.
            if (initialPlaybackTime > 0) {
                intent.putExtra("position", initialPlaybackTime);
            }
            intent.putExtra("return_result", true);
            // The package is set before the query, so only that package's activities count toward
            // the match.
            intent.setPackage(AppUtils.getProjectingPackageName(context));
            if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() != 0) {
                // An Activity context starts the player for a result, so the answer returns under
                // RequestCodes.PLAY_VIDEO; other contexts start it without a result.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, RequestCodes.PLAY_VIDEO);
                } else {
                    context.startActivity(intent);
                }
            } else {
                Toast.makeText(context, "\u672a\u627e\u5230\u89c6\u9891\u64ad\u653e\u5668app", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(context, "\u672a\u627e\u5230\u89c6\u9891\u64ad\u653e\u5668app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the intent for Player2Activity or an external player, carrying title, headers,
     * position and playlist, plus the parsed fields for a JSON URI.
     */
    public static void launchExternalPlayer(Activity activity, Uri[] urisToPlay, int initialPlaybackTime, String title, String streamUrlCookie, String streamUrlReferer, String userAgent, boolean preferSoftwareDecoding) {
        String PACKAGE_MXPRO = "com.mxtech.videoplayer.pro";
        String PACKAGE_MXAD = "com.mxtech.videoplayer.ad";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // a URI beginning with '{' carries a JSON stream description
        if (urisToPlay[0].toString().charAt(0) == '{') {
            try {
                // Reads "url" as the data, an optional base64 "initSegment" as bytes with
                // overwrite defaulting to true, and a "userAgent" that overrides the argument. A
                // JSON error only prints the trace, which leaves the intent without data.
                JSONObject json = new JSONObject(urisToPlay[0].toString());
                intent.setData(Uri.parse(json.getString("url")));
                if (json.optString("initSegment") != null) {
                    intent.putExtra("init_segment", Base64.decode(json.optString("initSegment"), Base64.CRLF));
                    intent.putExtra("overwrite_init_data_area", json.optBoolean("overwrite", true));
                }
                if (json.has("userAgent")) {
                    userAgent = json.getString("userAgent");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String uriText = urisToPlay[0].toString();
            // A JSON array that mentions "durationMS" is passed whole as segments_list instead of
            // as data.
            if (uriText.charAt(0) == '[' && uriText.contains("durationMS")) {
                intent.putExtra("segments_list", uriText);
            } else {
                intent.setData(urisToPlay[0]);
            }
        }
        // Per-part names are sent only when a title exists; the playlist itself is added further
        // down either way.
        if (title != null) {
            intent.putExtra("title", title);
            if (urisToPlay.length > 1) {
                String[] names = new String[urisToPlay.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = title + "  " + (i + 1) + "/" + names.length;
                }
                intent.putExtra("video_list.name", names);
            }
        }
        // Headers go as a flat name/value array, such as {"Cookie", c, "Referer", r, "User-Agent",
        // ua}; the capacity of 6 fits those three pairs. With a null user agent, no headers are
        // sent at all, cookie and referer included.
        if (userAgent != null) {
            ArrayList<String> headers = new ArrayList<>(6);
            if (streamUrlCookie != null) {
                headers.add("Cookie");
                headers.add(streamUrlCookie);
            }
            if (streamUrlReferer != null) {
                headers.add("Referer");
                headers.add(streamUrlReferer);
            }
            headers.add("User-Agent");
            headers.add(userAgent);
            intent.putExtra("headers", headers.toArray(new String[0]));
        }

        String host = urisToPlay[0].getHost();
        // This block runs only when isExternalPlayerRequired returns true. The low two bits of
        // initialPlaybackTime carry a codec choice: 120001 has bits 1, so decodeMode becomes 1 and
        // the time becomes 120003. Bits 0 or 2 give mode 2, and bits 3 leave the mode unset.
        if (isExternalPlayerRequired()) {
            Byte decodeMode = null;
            if (!preferSoftwareDecoding
                    && (streamUrlReferer == null || streamUrlReferer.contains("baidu") && host.contains("cdn"))) {
                if (initialPlaybackTime != 0 && initialPlaybackTime != -1) {
                    int codec = initialPlaybackTime & 3;
                    if (codec != 3) {
                        initialPlaybackTime |= 3;
                        decodeMode = (byte) (codec == 1 ? 1 : 2);
                    }
                }
            } else {
                // A software preference, or a referer that fails the test, forces mode 2.
                decodeMode = (byte) 2;
            }

            // AppUtils.prefersSoftwareDecoding applies only when nothing above chose a mode.
            if (decodeMode == null && AppUtils.prefersSoftwareDecoding(activity)) {
                decodeMode = (byte) 2;
            }

            if (decodeMode != null) {
                intent.putExtra("decode_mode", decodeMode.byteValue());
            }
        }

        // Values of 0 and -1 send no position extra.
        if (initialPlaybackTime > 0) {
            intent.putExtra("position", initialPlaybackTime);
        }

        intent.putExtra("return_result", true);
        intent.putExtra("subs", new Uri[0]);
        intent.putExtra("subs.enable", new Uri[0]);
        // Unlike launchSimplePlayer, the data URI stays on the first part; only the resume_index
        // extra names the part to start from.
        if (urisToPlay.length > 1) {
            intent.putExtra("video_list", urisToPlay);
            intent.putExtra("uri_list", urisToPlay);
            int resumeIndex = initialPlaybackTime & 0xFF;
            if (resumeIndex >= urisToPlay.length) {
                resumeIndex = 0;
            }
            intent.putExtra("resume_index", resumeIndex);
        }
        try {
            boolean hasMxPro = AppUtils.isPackageInstalled(activity, PACKAGE_MXPRO);
            boolean hasMxAd = AppUtils.isPackageInstalled(activity, PACKAGE_MXAD);
            boolean isExternalPlayerRequired = PlayerLauncher.isExternalPlayerRequired();

            // When an external player is required, the pro package is preferred. The other package
            // is the fallback, and when it is installed it is also the retry target in
            // startPlayerActivity.
            if (isExternalPlayerRequired && (!hasMxPro && !hasMxAd)) {
                showMissingPlayerDialog(activity, R.string.message_mxplayer, PACKAGE_MXAD, "https://downloads.example/mx");
            } else {
                boolean internalPlayer = true;
                if (isExternalPlayerRequired) {
                    intent.setPackage(hasMxPro ? PACKAGE_MXPRO : PACKAGE_MXAD);
                    intent.setClassName(hasMxPro ? PACKAGE_MXPRO : PACKAGE_MXAD, hasMxPro ? "com.mxtech.videoplayer.ActivityScreen" : "com.mxtech.videoplayer.ad.ActivityScreen");
                    internalPlayer = false;
                } else {
                    intent.setClass(activity, Player2Activity.class);
                }
                // internalPlayer is true only for the Player2Activity path. hasMxAd decides whether
                // the PACKAGE_MXAD retry is allowed.
                startPlayerActivity(activity, intent, hasMxAd, internalPlayer);
            }
        } catch (Exception ex) {
            // Any exception from the checks or the launch, including a failed retry, becomes a
            // long toast with the exception text.
            Toast.makeText(activity, ex.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Plays a path under the local server with the "Dalvik/2.1.0" agent and no cookie or referer.
     */
    public static void playCachedStream(Activity activity, String streamUrl, String streamTitle, int initialPlaybackTime, boolean preferSoftwareDecoding) {
        playCachedStreamWithHeaders(activity, streamUrl, streamTitle, "Dalvik/2.1.0", null, null, initialPlaybackTime, preferSoftwareDecoding);
    }

    /**
     * A null title falls back to the raw path, taken before buildCachePath turns it into a local
     * server URL.
     */
    public static void playCachedStreamWithHeaders(Activity activity, String streamUrl, String streamTitle, String streamUrlUserAgent, String streamUrlCookie, String streamUrlReferer, int initialPlaybackTime, boolean preferSoftwareDecoding) {
        if (streamTitle == null) {
            streamTitle = streamUrl;
        }
        playUrlWithHeaders(activity, buildCachePath(activity, streamUrl), streamTitle, streamUrlUserAgent, streamUrlCookie, streamUrlReferer, initialPlaybackTime, preferSoftwareDecoding);
    }

    /**
     * Uses the same defaults for a ready URL, such as one returned by getLocalPlayPath or
     * getOfflineOrNasUrl.
     */
    public static void playUrl(Activity activity, String uriString, String streamTitle, int initialPlaybackTime, boolean preferSoftwareDecoding) {
        playUrlWithHeaders(activity, uriString, streamTitle, "Dalvik/2.1.0", null, null, initialPlaybackTime, preferSoftwareDecoding);
    }

    /**
     * HttpServerService is started before each launch because the address may point at the local
     * server; handlePlayerResult stops it after RESULT_OK.
     */
    public static void playUrlWithHeaders(Activity activity, String uriString, String streamTitle, String streamUrlUserAgent, String streamUrlCookie, String streamUrlReferer, int initialPlaybackTime, boolean preferSoftwareDecoding) {
        if (streamTitle == null) {
            streamTitle = uriString;
        }

        startHttpServer(activity);
        playUris(activity, new Uri[]{Uri.parse(uriString)}, initialPlaybackTime, streamTitle, streamUrlCookie, streamUrlReferer, streamUrlUserAgent, preferSoftwareDecoding);
    }

    /**
     * Plays a direct URL, or resolves the stream address through the StreamRetriever.
     */
    static void fetchAndPlayStream(Activity activity, String sourceId, String videoId, String streamTitle, String movieGuid, String secondUrl, boolean preferSoftwareDecoding, int initialPlaybackTime, final Handler callback) {
        if ("url".equals(sourceId)) {
            if (videoId.startsWith("mp://") || (secondUrl != null && secondUrl.startsWith("http"))) {
                playUris(activity, new Uri[]{Uri.parse(secondUrl != null && secondUrl.startsWith("http") ? secondUrl : videoId.substring(5))}, initialPlaybackTime, streamTitle, null, null, "AppleCoreMedia/1.0.0.11B554a (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)", preferSoftwareDecoding);
            } else {
                AppUiHelper.openBrowser(activity, videoId, null);
            }
            if (callback != null) {
                callback.obtainMessage(11, VideoRecord.joinWithTab(sourceId, videoId)).sendToTarget();
            }
        } else {
            // Other sources are resolved asynchronously. The state is stored before retrieve so
            // streamInfoHandler can match the answer, and message 10 is sent, so the callback must
            // be non-null here.
            PlayerLauncher.callbackHandler = callback;
            PlayerLauncher.currentActivity = activity;
            PlayerLauncher.currentVideoId = videoId;

            callback.obtainMessage(10, VideoRecord.joinWithTab(sourceId, videoId)).sendToTarget();

            StreamRetriever streamRetriever = StreamRetriever.getInstance();
            streamRetriever.setContext(activity);
            // The start time is passed as a string; the handler reads "initplaybacktime" back from
            // the result bundle with AppUtils.parseLeadingInt.
            streamRetriever.retrieve(sourceId, videoId, streamTitle, movieGuid, secondUrl, PushSettings.getEncodedUserId(activity), String.valueOf(initialPlaybackTime), preferSoftwareDecoding, streamInfoHandler);
        }
    }

    /**
     * Plays a video from the local cache, the NAS or online; runs off the main thread.
     */
    public static void playVideoItem(final Activity activity, final VideoRecord videoRecord, final Handler callback, final boolean preferSoftwareDecoding, final boolean forceOnline) {
        // When called on the main thread, it restarts itself on a new thread and returns, so the
        // source checks below never run on the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(new Runnable() {
                public void run() {
                    playVideoItem(activity, videoRecord, callback, preferSoftwareDecoding, forceOnline);
                }
            }).start();
            return;
        }

        // Message 10 marks the start for the caller. Each branch below either sends 11 itself or
        // leaves it to fetchAndPlayStream.
        if (callback != null) {
            callback.obtainMessage(10, videoRecord.compositeId).sendToTarget();
        }

        // Sources are tried in order: local cache, then NAS, then online; forceOnline skips the
        // first two.
        String localOrOfflineUrl = forceOnline ? null : PlayerLauncher.getLocalPlayPath(activity, videoRecord);
        if (localOrOfflineUrl != null) {
            final String localUrl = localOrOfflineUrl;
            // The launch and its toasts need the main thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    PlayerLauncher.playUrl(activity, localUrl, videoRecord.title, videoRecord.initialPlaybackTime, preferSoftwareDecoding);
                }
            });
            if (callback != null) {
                callback.obtainMessage(11, videoRecord.compositeId).sendToTarget();
            }
        } else if (!forceOnline && NasUtility.isNasConnected()
                && (localOrOfflineUrl = getOfflineOrNasUrl(activity, videoRecord, true)) != null) {
            final String nasUrl = localOrOfflineUrl;
            // The NAS launch runs on the callback handler's thread. Message 11 and the toast
            // follow playUrl, and the toast text depends on whether the URL contains "/%7Enas/".
            callback.post(new Runnable() {
                public void run() {
                    PlayerLauncher.playUrl(activity, nasUrl, videoRecord.title, videoRecord.initialPlaybackTime, preferSoftwareDecoding);
                    if (callback != null) {
                        callback.obtainMessage(11, videoRecord.compositeId).sendToTarget();
                        Toast.makeText(activity, nasUrl.contains("/%7Enas/") ? "NAS\u64ad\u653e" : "NAS HTTP\u64ad\u653e", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (AppUtils.isOnlineViaWifi(activity)) {
            // On API 21 and up with mobile data enabled, a stored request code decides what
            // happens. Code 1 plays as is and code 2 binds to Wi-Fi first; these are the codes
            // that MobileDataContinueListener and WifiOnlyNeutralListener record. Any other value
            // closes this request with 11 and posts MobileDataWarningTask to ask the user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppUtils.isMobileDataEnabled(activity)) {
                int storedRequestCode = AppUtils.getStoredRequestCode();
                if (storedRequestCode == 1/*手機網絡*/) {
                    fetchAndPlayStream(activity, videoRecord.sourceId, videoRecord.videoId, videoRecord.title, videoRecord.movieGuid, videoRecord.getSecondStreamUrl(), preferSoftwareDecoding, videoRecord.initialPlaybackTime, callback);
                } else if (storedRequestCode == 2/*Wifi*/) {
                    AppUtils.bindWifiNetwork(activity);
                    fetchAndPlayStream(activity, videoRecord.sourceId, videoRecord.videoId, videoRecord.title, videoRecord.movieGuid, videoRecord.getSecondStreamUrl(), preferSoftwareDecoding, videoRecord.initialPlaybackTime, callback);
                } else {
                    callback.obtainMessage(11, videoRecord.compositeId).sendToTarget();
                    callback.post(new MobileDataWarningTask(activity, videoRecord, preferSoftwareDecoding, callback));
                }
            } else {
                fetchAndPlayStream(activity, videoRecord.sourceId, videoRecord.videoId, videoRecord.title, videoRecord.movieGuid, videoRecord.getSecondStreamUrl(), preferSoftwareDecoding, videoRecord.initialPlaybackTime, callback);
            }
        } else {
            // Without Wi-Fi, the request is closed with 11 and NoWifiWarningTask is posted to the
            // callback's thread; its confirm button starts a fresh fetchAndPlayStream.
            callback.obtainMessage(11, videoRecord.compositeId).sendToTarget();
            callback.post(new NoWifiWarningTask(activity, videoRecord, preferSoftwareDecoding, callback));
        }
    }

    /**
     * Handles the result returned by the player and stores watch progress and length.
     */
    public static int handlePlayerResult(Activity activity, VideoRecord vr,
                                         int resultCode, Intent data,
                                         boolean saveWatchProgress, boolean saveLength) {
        // Returned levels are 0 when the action is neither player result action, 1 when the player
        // did not return RESULT_OK, 2 when a position came back, 3 when the user ended playback or
        // the source's parser is unsupported, and 4 for any other end.
        final int VideoPlayWithPlayer = 0;
        final int VideoPlayUserExit = 1;
        final int VideoPlayWithWaitPlaying = 2;
        final int VideoPlayWithUserExit = 3;
        final int VideoPlayWithPlayerEndOfStream = 4;

        String action = data.getAction();
        if (!"cn.valvonex.intent.result.VIEW".equals(action) && !"com.mxtech.intent.result.VIEW".equals(action)) {
            return VideoPlayWithPlayer;
        }
        int errorLevel;
        if (Activity.RESULT_OK == resultCode) {
            stopHttpServer(activity);
            int position = -1;
            Uri playedUri = data.getData();
            errorLevel = VideoPlayWithWaitPlaying;
            // A decode_mode extra selects the branch that finds the playlist index by looking up
            // the returned data URI in lastUris; without that extra, the resume_index extra is
            // used.
            if (data.hasExtra("decode_mode")) {
                if (data.hasExtra("position")) {
                    position = data.getIntExtra("position", 0);
                } else if (data.getStringExtra("end_by").equals("user") || !StreamRetriever.getInstance().getParser().isSupported(vr.sourceId)) {
                    errorLevel = VideoPlayWithUserExit;
                } else {
                    errorLevel = VideoPlayWithPlayerEndOfStream;
                }

                if (vr != null) {
                    vr.dateWatched = System.currentTimeMillis();
                    // the index of the played item is looked up in the last playlist
                    if (lastUris != null && lastUris.length > 1) {
                        List<Uri> uris = Arrays.asList(lastUris);
                        // indexOf returns -1 for a URI that is not in the list, and
                        // withResumeIndex then keeps the position unchanged.
                        int resumeIndex = uris.indexOf(playedUri);
                        position = withResumeIndex(position, resumeIndex);
                    }
                    vr.initialPlaybackTime = position;
                    if (saveWatchProgress) {
                        VideoCacheDao.updateWatchProgress(activity, vr.videoId, vr.sourceId, position, vr.dateWatched);
                    }
                    int length;
                    // The length is stored when asked for or when still unknown (0). Duration is
                    // in milliseconds, so 5400000 becomes 5400; a missing or zero duration keeps
                    // the previous length.
                    if (saveLength || vr.length == 0) {
                        if (data.hasExtra("duration")) {
                            length = data.getIntExtra("duration", 0);
                            if (length > 0) {
                                vr.length = length/1000;
                            }
                        }
                        length = vr.length;
                        if (length > 0) {
                            VideoCacheDao.updateVideoLength(activity, vr.videoId, vr.sourceId, length);
                        }
                    }
                }
            } else {
                if (data.hasExtra("position")) {
                    position = data.getIntExtra("position", 0);
                } else if (data.getStringExtra("end_by").equals("user") || !StreamRetriever.getInstance().getParser().isSupported(vr.sourceId)) {
                    errorLevel = VideoPlayWithUserExit;
                } else {
                    errorLevel = VideoPlayWithPlayerEndOfStream;
                }

                if (vr != null) {
                    vr.dateWatched = System.currentTimeMillis();
                    // resume_index defaults to 0, so a missing extra clears the low byte: 123456
                    // becomes 123392.
                    int resumeIndex = data.getIntExtra("resume_index", 0);
                    position = withResumeIndex(position, resumeIndex);
                    vr.initialPlaybackTime = position;
                    if (saveWatchProgress) {
                        VideoCacheDao.updateWatchProgress(activity, vr.videoId, vr.sourceId, position, vr.dateWatched);
                    }
                    int length;
                    if (saveLength || vr.length == 0) {
                        if (data.hasExtra("duration")) {
                            length = data.getIntExtra("duration", 0);
                            if (length > 0) {
                                vr.length = length/1000;
                            }
                        }
                        length = vr.length;
                        if (length > 0) {
                            VideoCacheDao.updateVideoLength(activity, vr.videoId, vr.sourceId, length);
                        }
                    }
                }
            }
        } else {
            errorLevel = VideoPlayUserExit;
        }
        return errorLevel;
    }

    /**
     * Started by playUrlWithHeaders before each launch and stopped by handlePlayerResult after
     * RESULT_OK.
     */
    public static void startHttpServer(final Context context) {
        HttpServerService.start(context);
    }
}
