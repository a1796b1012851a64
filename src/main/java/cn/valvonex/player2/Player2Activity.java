package cn.valvonex.player2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import lib.ui.subs.PlayerActivityBridge;
import lib.ui.subs.Strings;

/**
 * The built-in player: the framework's VideoView with a MediaController, built in code.
 *
 * It plays the intent's data URI, or the playlist a launcher passes ("uri_list" or "video_list",
 * titles in "video_list.name" or "title"), from item "resume_index" (else the item equal to the
 * data URI) at "position" ms (without it, where the item was last left), sending the name/value pairs of "headers" with network requests.
 * At the end of an item the next one plays; after the last one, or on Back, it answers its caller
 * the way PlayerLauncher.handlePlayerResult reads a player's answer: action
 * cn.valvonex.intent.result.VIEW, the item played last as data, "resume_index", "end_by" ("user"
 * or "playback_completion"), "position" (ms) when an item was left unfinished, and "duration" (ms)
 * when known. What was played is also kept as the last resume entry (the TBC button).
 *
 * One tap pauses or goes on; two taps within 666 ms reload the item where it is.
 */
public class Player2Activity extends Activity {

    public static final String RESULT_ACTION = "cn.valvonex.intent.result.VIEW";

    private VideoView videoView;
    private MediaController mediaController;
    private TextView titleView;

    private Uri[] uris = new Uri[0];
    private String[] titles;
    private Map<String, String> headers;
    private int index;
    /** Where the current item starts or goes on, in ms. */
    private int position;
    private boolean completed;
    private boolean failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setShadowLayer(2, 1, 1, Color.BLACK);
        titleView.setPadding(16, 16, 16, 16);
        root.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setOnClickListener(new DoubleTapListener(this, new int[1]));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (index + 1 < uris.length) {
                    play(index + 1, 0);
                } else {
                    completed = true;
                    finish();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(Player2Activity.this, Strings.ffmpeg_issue, Toast.LENGTH_LONG).show();
                failed = true;
                finish();
                return true;
            }
        });

        PlayerActivityBridge.getInstance().attach(this);
        load(getIntent());
        if (savedInstanceState != null) {
            index = Math.min(savedInstanceState.getInt("resume_index", index), Math.max(0, uris.length - 1));
            position = savedInstanceState.getInt("position", position);
        }
        if (uris.length == 0) {
            // Nothing to play, for example a bare ACTION_MAIN relaunch.
            finish();
            return;
        }
        play(index, position);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        completed = false;
        load(intent);
        if (uris.length > 0) {
            play(index, position);
        }
    }

    /**
     * Reads the list, titles, headers, start item and start position of a launch intent.
     */
    private void load(Intent intent) {
        Uri[] list = MediaOpenHelper.getUriList(intent);
        Uri data = intent.getData();
        if (list == null || list.length == 0) {
            list = data != null ? new Uri[]{data} : new Uri[0];
        }
        uris = list;
        titles = MediaOpenHelper.getTitleNames(intent);

        index = intent.getIntExtra("resume_index", -1);
        if (index < 0 || index >= uris.length) {
            index = Math.max(0, MediaOpenHelper.indexOfObject(uris, data));
        }
        position = Math.max(0, intent.getIntExtra("position", 0));
        if (!intent.hasExtra("position") && uris.length > 0) {
            // Without a start position (the TBC button strips it), the item goes on where it was
            // last left.
            position = savedPosition(uris[index]);
        }

        headers = null;
        String[] pairs = intent.getStringArrayExtra("headers");
        if (pairs != null && pairs.length >= 2) {
            headers = new HashMap<>();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                headers.put(pairs[i], pairs[i + 1]);
            }
        }

        final boolean isList = uris.length > 1;
        mediaController.setPrevNextListeners(isList ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index + 1 < uris.length) play(index + 1, 0);
            }
        } : null, isList ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index > 0) play(index - 1, 0);
            }
        } : null);
    }

    /**
     * The position of the latest resume entry for this item, or 0.
     */
    private int savedPosition(Uri item) {
        JSONArray list = AppUtils.getResumeList(this);
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject entry = list.optJSONObject(i);
            if (entry == null)
                continue;
            Intent saved = AppUtils.intentFromJson(entry, false);
            if (item.equals(saved.getData()))
                return Math.max(0, saved.getIntExtra("position", 0));
        }
        return 0;
    }

    private void play(int item, int startAt) {
        index = item;
        position = startAt;
        titleView.setText(getTitle(item));
        videoView.setVideoURI(uris[item], headers);
        if (startAt > 0) {
            videoView.seekTo(startAt);
        }
        videoView.start();
    }

    private String getTitle(int item) {
        if (titles != null && titles.length > 0) {
            return titles.length == uris.length ? titles[item] : titles[0];
        }
        String name = uris[item].getLastPathSegment();
        return name != null ? name : uris[item].toString();
    }

    private int currentPosition() {
        int now = videoView.getCurrentPosition();
        // Before the item is prepared the player reports 0, so the start position still holds.
        return now > 0 ? now : position;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (uris.length > 0) {
            position = currentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view lets go of its player when the window goes away, so it is told again.
        if (uris.length > 0 && !isFinishing()) {
            if (position > 0) {
                videoView.seekTo(position);
            }
            videoView.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("resume_index", index);
        outState.putInt("position", uris.length > 0 ? currentPosition() : position);
    }

    /**
     * An intent that plays the same list again from the current item and position.
     */
    public Intent getResumeIntent() {
        Intent intent = new Intent(getIntent());
        if (uris.length > 0) {
            intent.setDataAndType(uris[index], getIntent().getType());
            intent.putExtra("resume_index", index);
            // After the last item ended, the list starts over at that item.
            intent.putExtra("position", completed ? 0 : currentPosition());
        }
        return intent;
    }

    @Override
    public void finish() {
        if (!isFinishing() && uris.length == 0) {
            setResult(RESULT_CANCELED, new Intent(RESULT_ACTION));
        } else if (!isFinishing()) {
            Intent result = new Intent(RESULT_ACTION);
            result.setData(uris[index]);
            result.putExtra("resume_index", index);
            if (completed) {
                result.putExtra("end_by", "playback_completion");
            } else {
                result.putExtra("end_by", "user");
                result.putExtra("position", currentPosition());
            }
            int duration = videoView.getDuration();
            if (duration > 0) {
                result.putExtra("duration", duration);
            }
            setResult(failed ? RESULT_FIRST_USER : RESULT_OK, result);
            AppUtils.saveResumeEntry(this, AppUtils.intentToJson(getResumeIntent(), getTitle(index)), uris[index], false);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        PlayerActivityBridge.getInstance().detach(this);
        videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * One tap (no second tap followed within 666 ms): pauses, or goes on when paused.
     */
    static void togglePause(Player2Activity activity) {
        if (activity.videoView.isPlaying()) {
            activity.position = activity.currentPosition();
            activity.videoView.pause();
        } else {
            activity.videoView.start();
        }
    }

    /**
     * Two taps: opens the current item again where it is, as after a stall.
     */
    static void reloadItem(Player2Activity activity) {
        activity.play(activity.index, activity.currentPosition());
    }
}
