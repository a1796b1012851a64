/*
 * Routes play requests to Player2Activity, turns incoming view intents and shared URIs into
 * imports, copies, extractions or downloads, and converts player intents to and from the JSON used
 * by resume lists and collections. Play requests are posted to the main looper and then started
 * after a short delay, with a picture-in-picture player closed first. Incoming files are sorted by
 * display name into fonts, media, script lists, subtitles or archives, and each kind goes to its
 * own branch. Downloads open an ExoPlayer DataSource, wrap it in UriInputStream and copy it into a
 * DownloadTarget, which is a plain file, a tree-picked document or a MediaStore download. Progress
 * goes to the caller's Handler as numbered messages. The static initializer installs
 * AppUtils.intentLauncher, so launches made through AppUtils also take these delayed paths.
 */
package cn.valvonex.player2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import lib.ui.subs.PlayerActivityBridge;
import lib.ui.subs.Strings;
import lib.ui.subs.Styles;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import android.support.v4.provider.DocumentFile;

import app.util.AppUtils;
import app.util.TaggedHandler;

/**
 * Abstract and used only through static members. Its one shared state is the
 * AppUtils.intentLauncher hook installed when the class is first loaded.
 */
public abstract class MediaOpenHelper {

    /**
     * Used as the tag for the warning logged when a source is longer than the caller's limit.
     */
    private static final String logTag = MediaOpenHelper.class.getSimpleName();

    static {
        // Runs only when this class is first loaded, so AppUtils launches bypass these paths until
        // something touches MediaOpenHelper. The launch-for-result route calls startPlayerDelayed
        // directly on the caller's thread. The plain launch route posts to the main looper first.
        AppUtils.intentLauncher = new AppUtils.IntentLauncher() {
            @Override
            public void launchForResult(Activity act, Intent intent, int requestCode) {
                startPlayerDelayed(act, intent, requestCode);
            }

            @Override
            public void launch(Context context, Intent intent) {
                postPlayIntent(context, intent);
            }
        };
    }

    /**
     * From Lollipop on, the builder gets the app's dialog theme. Older platforms get the default
     * theme, because the two-argument constructor is used only from that level.
     */
    public static AlertDialog.Builder createAlertBuilder(Activity act) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ? new AlertDialog.Builder(act, Styles.dialog_theme)
            : new AlertDialog.Builder(act);
    }

    /**
     * Returns true only on Android N and later while the activity is in picture-in-picture mode.
     * In that case the finish is scheduled 100 ms later and the caller must not finish it again. A
     * false result leaves finishing to the caller.
     */
    public static boolean finishFromPip(final Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (act.isInPictureInPictureMode()) {
                // 延迟调用 finish
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishAfterPip(act);
                    }
                }, 100);
                return true;
            }
        }
        return false;
    }

    /**
     * The order matters. The bridge closes the player, a fresh instance is scheduled 100 ms later,
     * and then this activity finishes at once. The posted restart therefore runs after finish()
     * has already been requested on the old instance.
     */
    private static void finishAfterPip(final Activity act) {
        PlayerActivityBridge.getInstance().finishPlayer();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 1、 启动一个新的PlayerActivity
                restartActivity(act);
            }
        }, 100);

        // 2、 关闭当前PlayerActivity
        act.finish();
    }

    /**
     * Builds an explicit MAIN intent for the same class and package as the activity passed in, so
     * a new instance of that exact activity class is started.
     */
    private static void restartActivity(Activity act) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(act.getPackageName(), act.getClass().getName());
        AppUtils.startActivitySafely(act, intent, null);
    }

    /**
     * The component is not set here. startPlayerActivity later forces it to Player2Activity.
     */
    public static void playUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        postPlayIntent(context, intent);
    }

    /**
     * Posting to the main looper lets this be called from worker threads, such as the import
     * threads in this class. startPlayerDelayed creates a Handler on the current thread and so
     * needs a looper thread.
     */
    public static void postPlayIntent(final Context context, final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                playIntentNow(context, intent);
            }
        });
    }

    private static void playIntentNow(Context context, Intent intent) {
        startPlayerDelayed(context, intent, null);
    }

    /**
     * new Handler() binds to the calling thread's looper, so callers must be on a looper thread.
     * The start waits 100 ms normally. On N and later, if the bridge reports picture-in-picture,
     * the running player is finished first and the wait grows to 200 ms. A null requestCode means
     * a plain start with no result expected.
     */
    public static void startPlayerDelayed(final Context context, final Intent intent, final Integer requestCode) {
        int delay = 100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && PlayerActivityBridge.getInstance().isInPipMode()) {
            PlayerActivityBridge.getInstance().finishPlayer();
            delay = 200;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 1、 启动一个新的PlayerActivity
                startPlayerActivity(intent, context, requestCode);
            }
        }, delay);
    }

    /**
     * setClass replaces any component the intent already named, so every intent passed here opens
     * Player2Activity. Any exception while starting is printed, and the user sees the ffmpeg_issue
     * toast.
     */
    private static void startPlayerActivity(Intent intent, Context context, Integer requestCode) {
        try {
            intent.setClass(context, Player2Activity.class);
            AppUtils.startActivitySafely(context, intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(context, context.getString(Strings.ffmpeg_issue));
        }
    }

    /**
     * Returns a Strings resource id that serves as a category tag. The checks run in a fixed
     * order: font, media, script, subtitle, archive. The first match wins. Strings.invalid comes
     * back when none match, and do/while(false) serves only as a breakable block.
     */
    public static int classifyUri(String str) {
        int ret = Strings.invalid;
        do {
            if (AppUtils.isFontFile(str)) {
                ret = Strings.fonts;
                break;
            }

            if (AppUtils.isMediaFile(str, null)) {
                ret = Strings.media;
                break;
            }

            if (AppUtils.isScriptFile(str)) {
                ret = Strings.url_list;
                break;
            }

            if (AppUtils.isSubtitleFile(str)) {
                ret = Strings.subtitles;
                break;
            }

            if (AppUtils.isArchive(str)) {
                ret = Strings.archives;
                break;
            }

        } while (false);

        return ret;
    }

    /**
     * Builds a VIEW intent from the collection JSON. "videotitle" becomes the "title" extra,
     * "titles" becomes "video_list.name", "headers" is copied as is, and "init" is Base64-decoded
     * into "init_segment". Missing keys simply leave their extras unset.
     */
    public static Intent jsonToIntent(JSONObject obj) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String[] vals;
        vals = AppUtils.getStringArray(obj, "titles");
        String title = obj.optString("videotitle");
        if (title != null && title.length() > 0) {
            intent.putExtra("title", title);
        }
        if (vals != null && vals.length > 0) {
            intent.putExtra("video_list.name", vals);
        }

        vals = AppUtils.getStringArray(obj, "uris");
        // The index defaults to 0 when "i" is absent. An index past the end is reset to 0. For
        // example, three uris with i=5 give data uris[0] and resume_index 0.
        int selectedIndex = obj.optInt("i", 0);
        if (vals != null && vals.length > 0) {
            if (selectedIndex >= vals.length) {
                selectedIndex = 0;
            }
            // One non-empty URI sets only the data. Otherwise the data is the selected entry and
            // the whole list goes into "uri_list" with "resume_index". For example, ["a","b"] with
            // i=1 gives data "b" and uri_list [a, b]. A lone empty entry also takes the list
            // branch.
            if (vals.length == 1 && vals[0] != null && vals[0].length() > 0) {
                intent.setData(Uri.parse(vals[0]));
            } else {
                intent.setData(Uri.parse(vals[selectedIndex]));
                List<Uri> uriList = new ArrayList<>(vals.length);
                for (String uriString : vals) {
                    uriList.add(Uri.parse(uriString));
                }
                intent.putExtra("uri_list", uriList.toArray(new Uri[0]));
                intent.putExtra("resume_index", selectedIndex);
            }
        }

        vals = AppUtils.getStringArray(obj, "headers");
        if (vals != null && vals.length > 0) {
            intent.putExtra("headers", vals);
        }

        // Base64.DEFAULT decoding also accepts the unwrapped NO_WRAP output that intentToJson
        // writes.
        if (obj.has("init")) {
            intent.putExtra("init_segment",
                Base64.decode(obj.optString("init"), Base64.DEFAULT));
        }

        return intent;
    }

    /**
     * Inverse of jsonToIntent, with two differences. A single "title" extra is written as a
     * one-element "titles" array, and "uris" is always written because getUriStrings falls back to
     * the data string. Any exception yields null instead of a partial object.
     */
    public static JSONObject intentToJson(Intent intent, int resumeIndex) {
        try {
            JSONObject obj = new JSONObject();

            String[] titleList = getTitleNames(intent);
            if (titleList != null && titleList.length > 0) {
                AppUtils.putStringArray(obj, "titles", titleList);
            }

            String[] vals = getUriStrings(intent);
            AppUtils.putStringArray(obj, "uris", vals);

            vals = intent.getStringArrayExtra("headers");
            if (vals != null && vals.length > 0) {
                AppUtils.putStringArray(obj, "headers", vals);
            }

            // "i" is written only when greater than 0, since an absent "i" already reads back as
            // 0.
            if (resumeIndex > 0) obj.put("i", resumeIndex);

            if (intent.hasExtra("init_segment")) {
                obj.put("init", Base64.encodeToString(intent.getByteArrayExtra("init_segment"), Base64.NO_WRAP));
            }
            return obj;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The handler is created on the calling thread, so call this from the main thread. The picker
     * answers with what=1 and a Pair whose first element holds the per-entry check marks. The
     * chosen resume entries are turned into collection items, wrapped for transfer, handed to
     * saveToPushUser, and then a copied_to_clipboard toast is shown.
     */
    public static void pickMediaFiles(final Activity act) {
        showPickerDialog(act, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1 && msg.obj != null && msg.obj instanceof Pair) {

                    Pair<boolean[], String> picked = (Pair<boolean[], String>) msg.obj;
                    JSONArray items = getSelectedItemsJson(act, picked.first);

                    try {

                        AppUtils.saveToPushUser(act, CollectionStore.wrapForTransfer(items).toString());
                        AppUtils.showToastRes(act, Strings.copied_to_clipboard, false);

                    } catch (Exception e) {

                        AppUtils.showToastRes(act, Strings.failed_processing, false);
                    }
                }

                return true;
            }
        }));
    }

    /**
     * The checked array starts all false and has one slot per resume entry. That is what lets
     * getSelectedItemsJson index the resume list with it.
     */
    public static void showPickerDialog(final Activity act, final Handler handler) {
        String[] list = AppUtils.getResumeEntries(act);
        boolean[] checkedarr = new boolean[list.length];
        AppUtils.showSelectDialog(act, createAlertBuilder(act), handler, list, checkedarr, null);
    }

    /**
     * selected is indexed by resume-list position, so it must come from a dialog built over the
     * same list, as showPickerDialog does. Entries that fail to parse, and items CollectionStore
     * rejects, are skipped silently. The result may therefore be shorter than the number of
     * checked boxes.
     */
    public static JSONArray getSelectedItemsJson(Context context, boolean[] selected) {
        JSONArray resumelist = AppUtils.getResumeList(context);

        JSONArray items = new JSONArray();

        for (int i = 0; i < resumelist.length(); i++) {
            if (!selected[i]) {
                continue;
            }

            JSONObject entry = null;
            try {
                entry = resumelist.getJSONObject(i);
            } catch (JSONException e) {

            }

            if (entry != null) {
                Intent intent = AppUtils.intentFromJson(entry, false);

                String title = null;
                String[] titles = getTitleNames(intent);
                if (titles != null && titles.length > 0) {
                    title = titles[0];
                }
                // The title falls back from the first list title to the display name of the
                // intent's data URI.
                if (title == null || title.length() == 0) {
                    title = AppUtils.getDisplayName(context, intent.getData());
                }

                try {

                    // The resume index saved in the entry travels into the item's JSON, so a
                    // shared playlist reopens at the same entry.
                    JSONObject item = CollectionStore.createItem(title, intentToJson(intent, intent.getIntExtra("resume_index", 0)));
                    if (item != null) {
                        items.put(item);
                    }

                } catch (JSONException e) {
                    continue;
                }
            }
        }
        return items;
    }

    /**
     * Prefers the "video_list.name" array. Only when it is missing or empty does a non-empty
     * "title" become a one-element array. If neither is set, the result is null.
     */
    public static String[] getTitleNames(Intent intent) {
        String[] titleNames = intent.getStringArrayExtra("video_list.name");
        if (titleNames == null || titleNames.length == 0) {
            String title = intent.getStringExtra("title");
            if (title != null && title.length() > 0) {
                titleNames = new String[]{title};
            }
        }
        return titleNames;
    }

    /**
     * The result is never null. Without a URI list it is a single-element array holding the data
     * string, and that element is null when the intent has no data.
     */
    public static String[] getUriStrings(Intent intent) {
        Uri[] uris = getUriList(intent);
        String[] uriStrings = null;
        if (uris == null || uris.length == 0) {
            uriStrings = new String[]{intent.getDataString()};
        } else {
            uriStrings = AppUtils.uriArrayToStrings(uris);
        }
        return uriStrings;
    }

    /**
     * "uri_list" takes precedence over "video_list". The parcel array is copied into a Uri[], so
     * each element must be a Uri or arraycopy throws ArrayStoreException. Returns null when
     * neither extra is present.
     */
    public static Uri[] getUriList(Intent intent) {
        Parcelable[] parcels = intent.getParcelableArrayExtra("uri_list");
        if (parcels == null) {
            parcels = intent.getParcelableArrayExtra("video_list");
        }
        Uri[] uris = null;
        if (parcels != null) {
            uris = new Uri[parcels.length];
            System.arraycopy(parcels, 0, uris, 0, parcels.length);
        }
        return uris;
    }

    /**
     * Works like pickMediaFiles but over saved collections. The Pair's second element names the
     * collection, and exportSelected builds the payload from that name and the check marks.
     */
    public static void showWifiPushPrompt(final Activity act) {
        CollectionStore.showCollectionChooser(act, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (msg.what == 1 && msg.obj != null && msg.obj instanceof Pair) {
                    Pair<boolean[], String> picked = (Pair<boolean[], String>) msg.obj;
                    boolean[] selected = picked.first;
                    String name = picked.second;

                    try {
                        AppUtils.saveToPushUser(act, CollectionStore.exportSelected(act, name, selected).toString());
                        AppUtils.showToastRes(act, Strings.copied_to_clipboard, false);
                    } catch (Exception e) {
                        AppUtils.showToastRes(act, Strings.failed_processing, false);
                    }
                }

                return true;
            }
        }));
    }

    // 提示用户一次同意, 不再询问
    public static void showPushConsentDialog(final Activity activity, final boolean toLocal, final Handler handler) {
        // The handler receives what=1, with arg1 set to 1 on confirm and to -1 on cancel. The
        // preference is written on both buttons, so the choice is remembered either way. The
        // neutral Help button opens the help dialog.
        final String url = AppUtils.getLocalServerUrl(activity);
        final String modetext = activity.getString(toLocal ? Strings.send_mode_local : Strings.send_mode_wifi);
        final String message = activity.getString(Strings.send_prompt, url, modetext);

        AlertDialog.Builder b = createAlertBuilder(activity).setTitle(Strings.send_begin).setMessage(message);

        b.setPositiveButton(Strings.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                AppUtils.setBooleanPref(activity, "pref_accept_wifi_push", true);
                handler.obtainMessage(1, 1, 0).sendToTarget();
            }
        });
        b.setNegativeButton(Strings.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                AppUtils.setBooleanPref(activity, "pref_accept_wifi_push", false);
                handler.obtainMessage(1, -1, 0).sendToTarget();
            }
        });
        b.setNeutralButton(Strings.help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                showPushHelpDialog(activity, d, which);
            }
        });

        Dialog dialog = b.create();
        dialog.show();

        // The message view exists only after show() inflates the dialog, so this lookup must
        // follow show(). Tapping the message opens the local server URL in a browser.
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUrlInBrowser(url, activity, view);
                }
            });
        }
    }

    /**
     * Forwards to the shared help dialog. The dialog instance and the button index are not used.
     */
    private static void showPushHelpDialog(Activity activity, DialogInterface dlg, int which) {
        showHelpDialog(activity);
    }

    /**
     * The neutral button starts the resume-entry export and the positive button starts the
     * collection export. Both end in saveToPushUser.
     */
    public static void showHelpDialog(final Activity activity) {
        createAlertBuilder(activity)
            .setTitle(Strings.help)
            .setMessage(Strings.help_message)
            .setNeutralButton(Strings.select_item, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    pickMediaFiles(activity);
                }
            })
            .setPositiveButton(Strings.push_to_wifi, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    showWifiPushPrompt(activity);
                }
            })
            .setCancelable(true)
            .create()
            .show();
    }

    /**
     * Only the URL is used. startActivitySafely handles the case where no browser can take it.
     */
    private static void openUrlInBrowser(String url, Activity activity, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        AppUtils.startActivitySafely(activity, intent, null);
    }

    // 询问压缩包密码, 然后解压
    public static void askPasswordAndExtract(final Activity activity, AlertDialog.Builder b, final Uri uri, String title) {
        // The edit dialog answers with what=1 and the typed text in obj. Extraction runs on a new
        // thread because it copies and decompresses on disk. replace=true empties the unzipped
        // directory first, so only the latest archive's files remain there.
        AppUtils.showEditDialog(activity, null, activity.getString(Strings.message_temp), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (msg.what == 1) {
                    // 消息分发后会被回收, 先取出内容
                    final Object msgobj = msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String password = null;
                            if (msgobj instanceof String) {
                                password = (String) msgobj;
                            }
                            // An empty entry becomes null, so 7-Zip opens the archive as if no
                            // password was given.
                            if (password != null && password.length() == 0) {
                                password = null;
                            }

                            if (unpackArchiveUri(activity, uri, getUnzipDir(activity), true, password)) {
                                // The subtitle manager is an activity launch and must start from
                                // the main thread, so it is posted to the main looper. The toasts
                                // are shown from the worker thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        openSubtitleManager(activity);
                                    }
                                });
                                AppUtils.showToastRes(activity, Strings.extract_done, true);
                                AppUtils.showToastRes(activity, Strings.subs_extracted, true);
                            } else {
                                AppUtils.showToastRes(activity, Strings.fail_open_dm, false);
                            }
                        }
                    }).start();
                }
                return true;
            }
        }));
    }

    /**
     * A mixed intent that AppUtils handles stops the processing here. Otherwise the data URI is
     * classified by display name. Each later if matches one category, because the only change to
     * filetype is url_list becoming invalid, and that happens before the other checks.
     */
    public static void handleViewIntent(final Activity activity, AlertDialog.Builder builder, Intent intent,
                                        final int requestCode, final Handler handler) {
        if (AppUtils.handleMixIntent(activity, intent, false, handler)) {
            return;
        }

        final Uri uri = intent.getData();
        if (uri == null || uri.getScheme() == null) {
            return;
        }

        final String displayname = AppUtils.getDisplayName(activity, uri);
        int filetype = classifyUri(displayname);

        if (filetype == Strings.url_list) {
            // A script-named file is imported only if its text is collection JSON. Otherwise it is
            // demoted to invalid.
            String text = readCollectionText(activity, uri);
            if (text != null) {
                AppUtils.importCollectionJson(activity, text);
                return;
            }
            // Demoting here sends the file into the confirm dialog below instead of ending
            // silently.
            filetype = Strings.invalid;
        }

        if (filetype == Strings.archives) {
            askPasswordAndExtract(activity, builder, uri, displayname);
        }

        // Unknown files and media get a three-way prompt. The negative button plays the URI, the
        // neutral button starts the save-to-folder flow, and OK just dismisses.
        if (filetype == Strings.invalid || filetype == Strings.media) {
            createAlertBuilder(activity).setMessage(activity.getString(Strings.show_extract_confirm, displayname))
                .setNegativeButton(Strings.manage_files, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        playFromDialog(activity, uri, dlg, which);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(Strings.check_files, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showSaveToFolderDialog(activity, displayname, handler, uri, requestCode, dlg, which);
                    }
                })
                .setCancelable(true).create().show();
        }

        // Fonts go to the ASS fonts directory and subtitles to the subtitle directory. The copy
        // runs off the main thread because it reads the whole source.
        if (filetype == Strings.fonts || filetype == Strings.subtitles) {
            final boolean isFont = filetype == Strings.fonts;
            final File dir = isFont ? AppUtils.getAssFontsDir(activity) : AppUtils.getSubsDir(activity);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copySubtitleFile(activity, uri, dir, isFont);
                }
            }).start();
        }
    }

    /**
     * Copies with replace=false, so files already in the directory stay. A file with the same
     * lowercased name is overwritten. A toast reports success or failure.
     */
    private static void copySubtitleFile(Activity activity, Uri uri, File dir, boolean isFont) {
        File copied = copyToDirectory(activity, uri, dir, false);
        AppUtils.showToastRes(activity, copied != null && copied.exists()
            ? (isFont ? Strings.add_font_file : Strings.add_subtitle_file)
            : Strings.failed_processing, false);
    }

    /**
     * Only the URI is used, and playback takes the posted, delayed path in playUri.
     */
    private static void playFromDialog(Activity act, Uri uri, DialogInterface dlg, int which) {
        playUri(act, uri);
    }

    /**
     * The archive is first copied into outdir, where replace clears what was there. It is then
     * extracted into the same directory, so the copied archive sits next to its extracted files.
     */
    public static boolean unpackArchiveUri(Context context, Uri uri, File outdir, boolean replace, String password) {

        File archivefile = copyToDirectory(context, uri, outdir, replace);

        if (archivefile == null || !archivefile.exists()) {
            return false;
        }

        return extractArchive(archivefile, outdir, password);
    }

    /**
     * A fixed "unzipped" subfolder of the subtitle directory, shared by the interactive path and
     * batch imports.
     */
    public static File getUnzipDir(Context context) {
        File dir = AppUtils.getSubsDir(context);
        dir = new File(dir, "unzipped");
        return dir;
    }

    /**
     * Passing null as the format lets 7-Zip-JBinding detect the archive type. try-with-resources
     * closes the archive and the file. Folders and hidden paths are skipped. Any exception, for
     * example a wrong password or an unreadable format, returns false, and files extracted so far
     * stay on disk.
     */
    public static boolean extractArchive(File archivefile, File outdir, String password) {
        try (RandomAccessFile raf = new RandomAccessFile(archivefile, "r");
             IInArchive archive = SevenZip.openInArchive(null, new RandomAccessFileInStream(raf), password)) {
            // 支持 zip rar 7z
            ISimpleInArchiveItem[] items = archive.getSimpleInterface().getArchiveItems();

            for (ISimpleInArchiveItem item : items) {

                if (item.isFolder()) {
                    continue;
                }

                if (AppUtils.isHiddenFile(item.getPath())) {
                    continue;
                }

                String path = item.getPath();

                // 替换一些路径字符. 把目录结构平面化
                path = path.replace('/', '$').replace('\\', '$');

                // The flattened name keeps entries from different folders apart. For example,
                // "subs/en/a.srt" becomes "subs$en$a.srt" directly inside outdir.
                File f = new File(outdir, path);
                RandomAccessFileOutStream out = new RandomAccessFileOutStream(new RandomAccessFile(f, "rw"));
                try {
                    // The first entry that does not report OK stops the whole extraction with
                    // false. The finally block still closes that entry's output.
                    if (item.extractSlow(out, password) != ExtractOperationResult.OK) return false;
                } finally {
                    out.close();
                }
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the batch on a new thread and reports only through toasts. Nothing is returned to the
     * caller.
     */
    public static void importUrisAsync(final Context context, final String[] uriarr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                importUris(context, uriarr);
            }
        }).start();
    }

    /**
     * Each URI is classified by display name and handled by its category. Success and failure are
     * counted per URI. Each category's hint toast appears at most once per batch. Media files are
     * not counted and only trigger the cue-sheet tip.
     */
    private static void importUris(Context context, String[] uriarr) {
        if (uriarr == null || uriarr.length == 0) return;

        File downloaddir = AppUtils.getDownloadDir(context);

        int cnt_failed = 0;
        int cnt_ok = 0;

        boolean shownMessage_textfile = false;
        boolean shownMessage_unzip = false;
        boolean shownMessage_extractSub = false;
        boolean shownMessage_extractFonts = false;
        boolean shownMessage_cueSheetFile = false;

        for (String uri_str : uriarr) {
            Uri uri = Uri.parse(uri_str);
            String displayname = AppUtils.getDisplayName(context, uri);
            int filetype = classifyUri(displayname);

            if (filetype == Strings.url_list) {
                // When collection import fails, the file is counted as failed and demoted to
                // invalid, so it also goes through the download branch below.
                if (CollectionStore.importCollections(context, readUriText(context, uri)) == null) {
                    filetype = Strings.invalid;
                    cnt_failed++;
                } else {
                    if (!shownMessage_textfile) {
                        AppUtils.showToastRes(context, Strings.configuration_notification, true);
                        shownMessage_textfile = true;
                    }
                    cnt_ok++;
                }
            }
            if (filetype == Strings.archives) {
                File outdir = getUnzipDir(context);
                // replace is true until one archive has extracted successfully. For archives A
                // then B, A clears the unzipped directory, and B's files are added beside A's.
                boolean isShowMessage = !shownMessage_unzip;

                if (unpackArchiveUri(context, uri, outdir, isShowMessage, null)) {
                    if (isShowMessage) {
                        AppUtils.showToastRes(context, Strings.archive_remind, true);
                        shownMessage_unzip = true;
                    }

                    cnt_ok++;
                } else {
                    cnt_failed++;
                }
            }
            if (filetype == Strings.fonts || filetype == Strings.subtitles) {
                boolean isFont = filetype == Strings.fonts;

                File dir = isFont ? AppUtils.getAssFontsDir(context) : AppUtils.getSubsDir(context);
                File copied = copyToDirectory(context, uri, dir, false);

                if (copied != null && copied.exists()) {
                    cnt_ok++;
                    if (isFont) {
                        if (!shownMessage_extractFonts) {
                            AppUtils.showToastRes(context, Strings.add_font_file, true);
                            shownMessage_extractFonts = true;
                        }
                    } else {
                        if (!shownMessage_extractSub) {
                            AppUtils.showToastRes(context, Strings.add_subtitle_file, true);
                            shownMessage_extractSub = true;
                        }
                    }
                } else {
                    cnt_failed++;
                }

            }
            if (filetype == Strings.invalid) {
                // The batch runs on a worker thread, so downloadToFile runs synchronously here and
                // returns the real outcome. quiet=true suppresses its own toasts.
                boolean isOK = downloadToFile(context, uri, displayname, downloaddir, true, null);

                if (isOK) {
                    cnt_ok++;
                    AppUtils.showToastAsync(context, context.getString(Strings.file_saved_dir, displayname, context.getString(Strings.download_subdir)), true);
                } else {
                    cnt_failed++;
                }
            }

            if (filetype == Strings.media) {
                if (!shownMessage_cueSheetFile) {
                    AppUtils.showToastRes(context, Strings.cue_sheet_tip, true);
                    shownMessage_cueSheetFile = true;
                }
            }

        }

        // A summary appears only when something failed. With no successes it is the generic
        // failure toast. Otherwise it gives both counts, for example 3 imported and 1 failed.
        if (cnt_failed != 0) {
            if (cnt_ok == 0) {
                AppUtils.showToastRes(context, Strings.failed_processing, true);
            } else {
                AppUtils.showToastAsync(context, context.getString(Strings.imported_cnt, cnt_ok, cnt_failed), true);
            }
        }
    }

    /**
     * The edit dialog returns the chosen name as a String. The caller's handler gets what=1 with
     * Pair(uri, name) first, and only then is the tree picker opened with requestCode, so the pair
     * is queued before the picker's result arrives.
     */
    private static void showSaveToFolderDialog(final Activity act, String message, final Handler handler, final Uri uri,
                                        final int requestCode, DialogInterface dlg, int which) {
        AppUtils.showEditDialog(act, act.getString(Strings.save_dir_confirm), message, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1 && msg.obj instanceof String) {
                    handler.obtainMessage(1, new Pair<>(uri, msg.obj)).sendToTarget();

                    AppUtils.openTreePicker(act, requestCode, Strings.selectDirHint, handler);
                }
                return true;
            }
        }));
    }

    /**
     * The source is opened before anything else, so a source that cannot be opened leaves the
     * directory untouched. With replace, the directory's direct entries and the directory itself
     * are deleted and then recreated. Returns null on any failure. Otherwise it returns the
     * written file, named by the lowercased display name.
     */
    public static File copyToDirectory(Context context, Uri uri, File outputdir, boolean replace) {
        UriInputStream src = openSource(context, uri);
        if (src == null) return null;

        if (outputdir.exists() && replace) {
            for (File f : outputdir.listFiles()) {
                f.delete();
            }
            outputdir.delete();
        }

        if (!outputdir.exists() && !outputdir.mkdirs()) {
            try {
                src.close();
            } catch (IOException e) {
                // ignored
            }
            return null;
        }

        String name = AppUtils.getDisplayName(context, uri);
        name = name.toLowerCase();

        // childOf refuses names that resolve outside outputdir, so a display name cannot place the
        // copy elsewhere.
        File ret = childOf(outputdir, name);
        if (ret == null) {
            try {
                src.close();
            } catch (IOException e) {
                // ignored
            }
            return null;
        }
        try {
            AppUtils.pipeStreams(src, new FileOutputStream(ret));

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            try {
                src.close();
            } catch (IOException e) {
                // ignored
            }
        }

        return ret;
    }

    /**
     * Compares canonical paths. For dir /d/subs and name "../x", the canonical child is /d/x,
     * which does not start with "/d/subs/", so the result is null. The appended separator stops a
     * sibling such as /d/subs2 from passing the prefix test.
     */
    private static File childOf(File dir, String name) {
        if (name == null) return null;
        File f = new File(dir, name);
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) base += File.separator;
            if (!f.getCanonicalPath().startsWith(base)) return null;
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    /**
     * Uses the default data source, since no factory is passed.
     */
    public static boolean downloadToFile(Context context, Uri uri, String displayname, File outputdir, boolean quiet, Handler handler) {
        return downloadToFileAsync(context, uri, displayname, outputdir, null, quiet, handler);
    }

    /**
     * Called on the main thread, it starts a worker thread and returns false at once, so false
     * there does not mean the download failed. From any other thread it copies synchronously and
     * returns the real result.
     */
    public static boolean downloadToFileAsync(final Context context, final Uri uri, final String displayname, final File outputdir,
                                              final DataSource.Factory factory, final boolean quiet, final Handler handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadToFileInBackground(context, uri, displayname, outputdir, factory, quiet, handler);
                }
            }).start();
            return false;
        }
        return downloadToFileTarget(context, uri, displayname, outputdir, factory, quiet, handler);
    }

    private static void downloadToFileInBackground(Context context, Uri uri, String displayname, File outputdir,
                                                   DataSource.Factory factory, boolean quiet, Handler handler) {
        downloadToFileTarget(context, uri, displayname, outputdir, factory, quiet, handler);
    }

    /**
     * The target is a file inside outputdir, guarded by childOf. The success toast names the
     * download subfolder.
     */
    private static boolean downloadToFileTarget(Context context, Uri uri, String displayname, File outputdir,
                                                DataSource.Factory factory, boolean quiet, Handler handler) {
        DownloadTarget outputfile = DownloadTarget.forFile(outputdir, displayname);
        if (outputfile == null) {
            if (!quiet) {
                AppUtils.showToastRes(context, Strings.failed_to_downloading, true);
            }
            return false;
        }

        return copyStreamToTarget(context, uri, outputfile, factory, context.getString(Strings.download_target_msg, context.getString(Strings.download_subdir)), quiet, handler);
    }

    public static void downloadToUri(Context context, Uri srcUri, String displayName, Uri targetUri, Handler handler) {
        downloadInBackground(context, srcUri, displayName, targetUri, null, handler);
    }

    /**
     * Follows the same thread switch as downloadToFileAsync but returns nothing. Results reach the
     * caller only through the handler messages and toasts.
     */
    public static void downloadInBackground(final Context context, final Uri srcUri, final String displayName,
                                            final Uri targetUri, final DataSource.Factory factory, final Handler handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadToDocumentInBackground(context, srcUri, displayName, targetUri, factory, handler);
                }
            }).start();
        } else {
            downloadToDocument(context, srcUri, displayName, targetUri, factory, false, handler);
        }
    }

    private static void downloadToDocumentInBackground(Context context, Uri srcUri, String displayName,
                                                       Uri targetUri, DataSource.Factory factory, Handler handler) {
        downloadToDocument(context, srcUri, displayName, targetUri, factory, false, handler);
    }

    /**
     * Toasts are always shown, since quiet is false on both paths into this method. The null
     * target message makes the success toast fall back to saved_notice.
     */
    private static void downloadToDocument(Context context, Uri srcUri, String displayName,
                                           Uri targetUri, DataSource.Factory factory, boolean quiet, Handler handler) {
        DownloadTarget outputfile = DownloadTarget.forDocument(context, targetUri, displayName);
        if (outputfile == null) {
            if (!quiet) {
                AppUtils.showToastRes(context, Strings.failed_to_downloading, true);
            }
            return;
        }
        copyStreamToTarget(context, srcUri, outputfile, factory, null, quiet, handler);
    }

    public static void downloadNamedDefault(Context context, Uri srcUri, String displayName, String mimeType, boolean quiet, Handler handler) {
        downloadNamed(context, srcUri, displayName, mimeType, null, quiet, handler);
    }

    /**
     * Writes into MediaStore Downloads under the app's subfolder, and switches to a worker thread
     * when called on the main thread.
     */
    public static void downloadNamed(final Context context, final Uri srcUri, final String displayName, final String mimeType,
                                     final DataSource.Factory factory, final boolean quiet, final Handler handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadNamedInBackground(context, srcUri, displayName, factory, mimeType, quiet, handler);
                }
            }).start();
        } else {
            downloadNamedTarget(context, srcUri, displayName, factory, mimeType, quiet, handler);
        }
    }

    private static void downloadNamedInBackground(Context context, Uri srcUri, String displayName,
                                                  DataSource.Factory factory, String mimeType, boolean quiet, Handler handler) {
        downloadNamedTarget(context, srcUri, displayName, factory, mimeType, quiet, handler);
    }

    private static void downloadNamedTarget(Context context, Uri srcUri, String displayName, DataSource.Factory factory,
                                            String mimeType, boolean quiet, Handler handler) {
        DownloadTarget outputfile = DownloadTarget.createDownload(context, displayName, mimeType);
        if (outputfile == null) {
            if (!quiet) {
                AppUtils.showToastRes(context, Strings.failed_to_downloading, true);
            }
            return;
        }
        copyStreamToTarget(context, srcUri, outputfile, factory, context.getString(Strings.download_target_msg, context.getString(Strings.download_subdir)), quiet, handler);
    }

    /**
     * Returns true when the data was copied in full, or when the target already has the source's
     * known length. Handler protocol: what=1 carries the total length (-1 if unknown), what=2
     * carries bytes copied so far, and 3 or 4 end the copy. The final message is sent on every
     * path except a null uri.
     */
    private static boolean copyStreamToTarget(Context context, Uri uri,
                                              DownloadTarget outputfile, DataSource.Factory factory, String targetmsg, boolean quiet, Handler handler) {
        boolean ret = false;

        if (uri == null) {
            if (!quiet) {
                AppUtils.showToastRes(context, Strings.failed_to_downloading, true);
            }
            return false;
        }

        long outputfilelen = outputfile.getLength();
        UriInputStream src = null;
        OutputStream dst = null;
        try {
            // Uses the same upper length bound as openSource, so a length-limited null result here
            // is not expected for ordinary sources.
            src = openDataSource(context, uri, factory, 9999999999L);
            if (src == null) {
                if (!quiet) {
                    AppUtils.showToast(context, context.getString(Strings.failed_to_downloading));
                }
            } else {
                // An existing target of equal known length counts as already downloaded and is not
                // rewritten. For example, a 5000000-byte file and a source reporting 5000000 give
                // success without opening output. An unknown length (-1) always copies. A
                // MediaStore target reports 0, so it matches only an empty source.
                if (src.length != -1 && outputfilelen == src.length) {
                    // 已经下载好了
                    ret = true;
                } else {
                    dst = outputfile.openOutput(context);
                }

                if (dst == null && !ret && !quiet) {
                    AppUtils.showToastRes(context, Strings.failed_to_downloading, true);
                }
            }

            if (src != null && dst != null) {

                if (handler != null) {
                    // 开始: 1, 附带总长度
                    handler.obtainMessage(1, src.length).sendToTarget();
                }

                boolean isUserCanceled = false;
                long lastNumTime = System.currentTimeMillis();
                long copyLen = 0;

                // Copies in 64 KiB chunks until the source returns -1.
                byte[] buffer = new byte[64 * 1024];
                while (!isUserCanceled) {
                    int len = src.read(buffer);
                    if (len == -1) {
                        break;
                    }

                    dst.write(buffer, 0, len);

                    copyLen += len;

                    if (handler != null) {
                        // Progress is sent at most about once per second. Cancellation is checked
                        // only at those moments: a TaggedHandler whose tag is non-null stops the
                        // loop, and the partial output is left in place.
                        if (System.currentTimeMillis() - lastNumTime > 1000) {
                            lastNumTime = System.currentTimeMillis();
                            // 保存进度更新: 2
                            handler.obtainMessage(2, copyLen).sendToTarget();
                            if (handler instanceof TaggedHandler) {
                                Object quitflag = ((TaggedHandler) handler).getTag();
                                if (quitflag != null) {
                                    isUserCanceled = true;
                                }
                            }
                        }
                    }
                }

                // A cancelled copy counts as failure, so the handler gets 4 and no success toast
                // is shown.
                ret = !isUserCanceled;
                dst.flush();

                if (isUserCanceled) {
                    if (!quiet) {
                        AppUtils.showToastRes(context, Strings.copy_canceled, true);
                    }
                }
            }

            // The success toast also covers the already-downloaded case, where nothing was
            // written.
            if (ret && !quiet) {
                if (targetmsg == null) targetmsg = context.getString(Strings.saved_notice);
                AppUtils.showToastAsync(context, targetmsg, true);
            }
        } catch (Exception e) {
            // Any exception during open, read or write leaves ret false and shows a failure toast.
            // The handler still gets 4 below.
            if (!quiet) {
                AppUtils.showToastRes(context, Strings.failed_to_download, true);
            }
        } finally {
            // Source and destination are closed separately, so a failed close on one still lets
            // the other close.
            if (src != null) {
                try {
                    src.close();
                } catch (Exception e) {
                    // ignored
                }
            }
            if (dst != null) {
                try {
                    dst.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        if (handler != null) {
            // 结果: 3 成功, 4 失败
            handler.obtainMessage(ret ? 3 : 4).sendToTarget();
        }

        return ret;
    }

    // 参数单位为微秒
    public static String formatSeconds(long micros) {
        // Converts by dividing by one million and keeps one decimal place. For example, 2500000
        // gives "2.5s". String.format uses the default locale, so the decimal separator follows
        // it.
        return String.format("%.1fs", micros / 1000000f);
    }

    /**
     * True only for a MAIN intent that carries the launcher, the leanback launcher or the
     * multi-window launcher category.
     */
    public static boolean isLauncherIntent(Intent intent) {
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getCategories() != null &&
            (intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)
                || intent.getCategories().contains(Intent.CATEGORY_LEANBACK_LAUNCHER)
                || intent.getCategories().contains("android.intent.category.MULTIWINDOW_LAUNCHER"));
    }

    /**
     * Tries up to retry times and sleeps 5 s after each failed read, including the last one. With
     * retry=3 and every read failing, it takes about 15 s and returns null. retry<=0 returns null
     * without reading. An interrupt ends the loop early.
     */
    public static byte[] readAllBytesRetry(Context context, Uri uri, int retry) {
        byte[] ret = null;
        for (int i = 0; (ret == null) && i < retry; i++) {

            ret = readAllBytes(context, uri);

            if (ret == null) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return ret;
    }

    public static byte[] readAllBytes(Context context, Uri uri) {

        // The true argument lets the source follow redirects between protocols.
        DefaultDataSource upstream = new DefaultDataSource(context, true);

        try {

            long sz = upstream.open(new DataSpec(uri));
            // Sources of unknown length, or longer than 90000000 bytes, are refused, so the whole
            // content fits in one array.
            if (sz == -1 || sz > 90000000) {
                return null;
            }

            byte[] ret = new byte[(int) sz];
            int c = 0;
            while (c < sz) {
                // Reads until the declared size is filled or the source reports end of input. Any
                // exception prints its trace and returns null, and the source is closed either
                // way.
                int nread = upstream.read(ret, c, (int) (sz - c));
                if (nread == -1) {
                    break;
                }
                c += nread;
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                upstream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static UriInputStream openSource(Context context, Uri uri) {
        // A convenience form with a very large fixed length limit and the default data source.
        return openSourceLimited(context, uri, 9999999999L);
    }

    public static UriInputStream openSourceLimited(Context context, Uri uri, long lengthLimit) {
        return openDataSource(context, uri, null, lengthLimit);
    }

    /**
     * Opens the source and returns it wrapped together with the length reported by open. A length
     * above lengthLimit closes the source, logs a warning and returns null. An unknown length (-1)
     * passes any non-negative limit. Only IOException is caught and turned into null.
     */
    public static UriInputStream openDataSource(Context context, Uri uri, DataSource.Factory factory, long lengthLimit) {
        try {
            DataSource source;
            // Without a factory, a DefaultDataSource is used.
            if (factory == null) {
                source = new DefaultDataSource(context, true);
            } else {
                source = factory.createDataSource();
            }
            long filelen = source.open(new DataSpec(uri));
            if (filelen > lengthLimit) {
                source.close();
                Log.w(logTag, uri + " length is " + filelen);
                return null;
            }
            return new UriInputStream(source, filelen);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same Parcelable-to-Uri copy as getUriList, but for the "cue_sheet_list" extra. Returns null
     * when it is absent.
     */
    public static Uri[] getCueSheetUris(Intent intent) {
        Parcelable[] parcels = intent.getParcelableArrayExtra("cue_sheet_list");

        Uri[] uris = null;

        if (parcels != null) {
            uris = new Uri[parcels.length];
            System.arraycopy(parcels, 0, uris, 0, parcels.length);
        }

        return uris;
    }

    /**
     * Each constructor sets exactly one destination: a plain file, a tree-picked document, or a
     * MediaStore URI together with its resolver. openOutput and getLength dispatch on whichever
     * one is non-null.
     */
    public static class DownloadTarget {
        final Uri uri;
        final DocumentFile documentFile;
        final File file;
        ContentResolver resolver;

        /**
         * Inserts a pending row into MediaStore Downloads under Downloads/<download subfolder>,
         * and falls back to application/octet-stream when no MIME type is given.
         * MediaStore.Downloads and RELATIVE_PATH exist from Android 10 (API 29). Returns null when
         * the insert yields no URI.
         */
        public static DownloadTarget createDownload(Context context, String displayName, String mimeType) {
            if (context == null || displayName == null) return null;
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "application/octet-stream" : mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS
                + "/" + context.getString(Strings.download_subdir));
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return null;
            return new DownloadTarget(resolver, uri);
        }

        public static DownloadTarget forDocument(Context context, Uri treeUri, String name) {
            if (context == null || treeUri == null || name == null) return null;
            DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
            if (root == null) return null;

            // A document with the same name is reused and later opened with mode "w", so its
            // content is replaced. Otherwise a new one is created with a MIME type guessed from
            // the name.
            DocumentFile documentFile = root.findFile(name);

            if (documentFile == null) {
                String filetype = AppUtils.mimeTypeFromName(name);
                if (filetype == null) filetype = "application/octet-stream";

                documentFile = root.createFile(filetype, name);
            }

            // Returns null when the document could not be created or cannot be written.
            if (documentFile != null && documentFile.canWrite()) {
                return new DownloadTarget(documentFile);
            }

            return null;
        }

        public static DownloadTarget forFile(File outputdir, String displayname) {

            if (outputdir == null || displayname == null) return null;

            // Creates the directory if needed and returns null when it still does not exist.
            // childOf then keeps the file inside it.
            if (!outputdir.exists()) {
                outputdir.mkdirs();
            }

            if (!outputdir.exists()) return null;

            File outputfile = childOf(outputdir, displayname);
            if (outputfile == null) return null;
            return new DownloadTarget(outputfile);
        }

        public DownloadTarget(File outputfile) {
            this.file = outputfile;
            this.documentFile = null;
            uri = null;
        }

        public DownloadTarget(ContentResolver resolver, Uri uri) {
            this.resolver = resolver;
            this.uri = uri;
            this.file = null;
            documentFile = null;
        }

        public DownloadTarget(DocumentFile documentFile) {
            this.documentFile = documentFile;
            this.file = null;
            uri = null;
        }

        public OutputStream openOutput(Context context) throws FileNotFoundException {
            if (documentFile != null) {
                // Mode "w" opens the document for writing from the start.
                return context.getContentResolver().openOutputStream(documentFile.getUri(), "w");
            }
            if (file != null) {
                return new FileOutputStream(file);
            }
            if (uri != null && resolver != null) {
                return resolver.openOutputStream(uri);
            }
            return null;
        }

        /**
         * Returns 0 for a missing file or document and for MediaStore targets. That 0 is what the
         * equal-length check in copyStreamToTarget compares against.
         */
        public long getLength() {
            if (documentFile != null) {
                return documentFile.exists() ? documentFile.length() : 0;
            }
            if (file != null) {
                return file.exists() ? file.length() : 0;
            }
            return 0;
        }
    }

    /**
     * Adapts an opened ExoPlayer DataSource to InputStream, so the shared copy helpers can read
     * it. length is the value returned by open and is -1 when unknown. Closing the stream closes
     * the source.
     */
    public static class UriInputStream extends InputStream {
        DataSource source;
        long length;

        public UriInputStream(DataSource source, long length) {
            this.source = source;
            this.length = length;
        }

        byte[] singlebyte = new byte[1];

        @Override
        public int read() throws IOException {
            int c = source.read(singlebyte, 0, 1);
            // The mask maps the signed byte to 0..255, so a 0xFF byte is not mistaken for the -1
            // end marker.
            if (c == 1) return singlebyte[0] & 0xff;
            return -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Passed straight through. DataSource signals end of input with -1, the same value
            // InputStream uses.
            return source.read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            source.close();
        }
    }

    /**
     * First tries the last dash-separated part, which must contain a dot, have no space, '$' or
     * slashes, and be at most 12 characters. For example, "movie-en.srt" gives "en.srt". Otherwise
     * it joins the last two dot-separated parts, so "clip.en.ass" gives "en.ass". Names with fewer
     * than two dots give null.
     */
    public static String extractFileSuffix(String displayname) {
        if (displayname == null) return null;
        String[] arr = displayname.split("-");
        if (arr.length > 1) {
            String str = arr[arr.length - 1];
            if (str.contains(".")
                && !str.contains(" ")
                && !str.contains("$")
                && !str.contains("\\")
                && !str.contains("/")
                && str.length() <= 12) {
                return str;
            }
        }
        arr = displayname.split("\\.");
        if (arr.length < 3) return null;
        return arr[arr.length - 2] + "." + arr[arr.length - 1];
    }

    public static String readUriText(Context context, Uri uri) {
        // Text sources larger than 1000000 bytes are refused. The bytes are decoded with the
        // platform default charset, which is UTF-8 on Android.
        UriInputStream src = openSourceLimited(context, uri, 1000000L);
        if (src == null) return null;
        byte[] data = AppUtils.readAllBytes(src);
        return new String(data);
    }

    /**
     * Returns the text only if it parses as a JSON object that CollectionStore accepts. Unreadable
     * text, non-JSON text and other JSON all give null.
     */
    public static String readCollectionText(Context context, Uri uri) {
        String text = readUriText(context, uri);
        if (text != null) {
            try {
                if (CollectionStore.isCollectionJson(new JSONObject(text))) {
                    return text;
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Matches on the lowercased name's ending, so "Movie.ASS" gives "text/x-ssa". Any other
     * non-empty name gives "text/x-unknown". A null or empty name gives null.
     */
    public static String mimeTypeForSubtitle(String subdisplayname) {
        String mimeType = null;

        if (subdisplayname != null && subdisplayname.length() != 0) {
            subdisplayname = subdisplayname.toLowerCase();
            mimeType =
                subdisplayname.endsWith("ass") ? "text/x-ssa" :
                    subdisplayname.endsWith("sup") ? "application/pgs" :
                        subdisplayname.endsWith("srt") ? "application/x-subrip" :
                            subdisplayname.endsWith("sub") ? "application/vobsub" :
                                "text/x-unknown";
        }

        return mimeType;
    }

    // 1: ssa, 2: 文本, 3: 图像字幕, 0: 其他
    public static int subtitleTrackType(String mimetype, int def) {
        // def is used only for a null MIME type. A non-null type that is not listed gives 0.
        if (mimetype == null) return def;
        return mimetype.equals("text/x-ssa") ? 1
            : mimetype.equals("application/x-subrip")
            || mimetype.equals("text/vtt")
            || mimetype.equals("application/x-mp4-vtt")
            || mimetype.equals("application/cea-608")
            || mimetype.equals("application/cea-708") ? 2
            : mimetype.equals("application/pgs")
            || mimetype.equals("application/dvbsubs")
            || mimetype.equals("application/vobsub") ? 3
            : 0;
    }

    /**
     * Returns the first index whose element equals obj. A null obj matches the first null element.
     * Returns -1 when the array is null or nothing matches.
     */
    public static int indexOfObject(Object[] arr, Object obj) {
        if (arr == null) return -1;
        for (int i = 0; i < arr.length; i++) {
            if (obj == null) {
                if (arr[i] == null) {
                    return i;
                }
            } else {
                if (arr[i] != null && obj.equals(arr[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void openSubtitleManager(final Activity act) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        // Points at the app's own ".subtitles" content authority as a directory, so a file manager
        // can open the subtitle folder.
        Uri uri = Uri.parse("content://" + act.getPackageName() + ".subtitles/");

        intent.setDataAndType(uri, "vnd.android.document/directory");

        List<ResolveInfo> matches = act.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (matches.size() > 0) {
            ActivityInfo ai = matches.get(0).activityInfo;

            Intent launchIntent = intent;
            // When the first match's package name starts with "com.google.android.", that activity
            // is started by explicit component with a MAIN intent instead of the view intent.
            if (ai.packageName.startsWith("com.google.android.")) {
                launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.setClassName(ai.packageName, ai.name);
            }

            try {
                AppUtils.startActivitySafely(act, launchIntent, null);
                return;
            } catch (Exception e) {
            }
        }

        // Reached when no activity matches or the start throws, and tells the user a file manager
        // is needed.
        Toast.makeText(act, Strings.need_file_manager, Toast.LENGTH_LONG).show();
    }
}
