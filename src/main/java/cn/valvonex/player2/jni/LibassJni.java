/*
 * Connects the player's subtitle and font events to a native ASS renderer loaded from library
 * "BL". onInit registers one track, keyed by the identity hash of the source object, and pushes
 * the current display settings to the native side, plus any held font and the header. onData then
 * feeds either timed dialogue chunks or a whole script into that track. The first valid data marks
 * the class ready and notifies the listener. After that, renderFrame draws at the delay-shifted
 * time. The display settings are static, so every instance shares them, and the adjust methods
 * clamp them before forwarding them to native code.
 */
package cn.valvonex.player2.jni;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.graphics.g_2;

import media.SiteKind;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import subtitle.SubtitleSource;
import app.util.AppUtils;

public class LibassJni implements SubtitleSource.Listener, SiteKind.ShareSender {
    /**
     * Shared by all instances. adjustDimLevel keeps it between 5 and 16, and 16 is both the start
     * value and the reset value.
     */
    private static int dimLevel = 16;
    public boolean mkvMode = true;
    /**
     * Shared by all instances. adjustFontScale keeps it between 0.2 and 2.0.
     */
    private static double fontScale = 1.0d;
    /**
     * Shared by all instances. adjustLinePosition moves it in steps of 4 and keeps it between 0
     * and 100.
     */
    private static double linePosition = 0.0d;
    /**
     * Holds at most one track, because onInit clears the list through resetState before adding a
     * new one.
     */
    private List tracks = new ArrayList();
    /**
     * setDelayMillis stores the milliseconds divided by 1000, applySettings stores the parsed
     * value as given, and renderFrame subtracts whichever value is stored from the sample time.
     */
    private int delayMillis = 0;
    /**
     * Cleared by onInit and resetState. Set by the first valid onData chunk. renderFrame draws
     * nothing while it is false.
     */
    private boolean ready;
    /**
     * Stops renderFrame from starting a second render call while one is in progress.
     */
    private boolean rendering = false;
    public boolean enabled;
    /**
     * Keeps only the latest font from onFontReady until the next onInit hands it to the new native
     * track.
     */
    private byte[] pendingFont = null;
    private String pendingFontName = null;
    private String defaultFontPath;
    private int visibilityState; // 0 = initial, 2 = visible, anything else = hidden
    private Context context;
    private SubtitleReadyListener readyListener;

    public interface SubtitleReadyListener {
        void onReady();
    }

    static {
        System.loadLibrary("BL");
    }

    /**
     * Matches by reference identity against the weakly held owner, so a track whose owner has been
     * collected never matches.
     */
    private static SubtitleTrack findTrack(List tracks, Object id) {
        for (Object t : tracks) {
            if (id == ((SubtitleTrack) t).owner.get()) {
                return (SubtitleTrack) t;
            }
        }
        return null;
    }

    /**
     * Prefers external cache storage and falls back to internal cache when it is unavailable.
     * Either way it creates the "ass_fonts" subfolder on first use.
     */
    private File getFontsDir() {
        File appPrivateCacheDir = context.getExternalCacheDir();
        if (appPrivateCacheDir == null) {
            appPrivateCacheDir = context.getCacheDir();
        }
        File fontDir = new File(appPrivateCacheDir, "ass_fonts");
        if (!fontDir.exists()) fontDir.mkdirs();
        return fontDir;
    }

    /**
     * Picks the largest file in /system/fonts and also the largest file that is not a serif-only
     * face. The non-serif file wins when the two sizes differ by less than 30 percent of the
     * largest. For example, 1000 and 800 bytes give 200/1000 = 0.2, so the non-serif font is
     * returned.
     */
    private String pickSystemFont() {
        long maxSize = 0, maxSansSize = 0;
        File maxFile = null, maxSansSizeFile = null;

        File f;
        for (File f_ : new File("/system/fonts/").listFiles()) {
            f = f_;
            if (f_.length() > maxSize) {
                maxSize = f.length();
                maxFile = f;
            }

            String s = f.getName().toLowerCase();
            // A name with "serif" but no "sans" counts toward the overall maximum only, never
            // toward the sans maximum.
            if (s.contains("serif") && !s.contains("sans")) continue;
            if (f.length() > maxSansSize) {
                maxSansSize = f.length();
                maxSansSizeFile = f;
            }
        }

        // if best sans font is only a little smaller => use it
        if (Math.abs(maxSize - maxSansSize) * 1f / maxSize < 0.3f) {
            return maxSansSizeFile.getAbsolutePath();
        } else {
            return maxFile.getAbsolutePath();
        }
    }

    @Override
    public void onRelease(Object id) {

    }

    @Override
    public void onFontReady(Object id, SiteKind.SiteId fontId, byte[] bytes) {
        // Fonts are collected only while mkvMode is false.
        if (mkvMode) return;

        Log.d("LibassJni", "[subs-ass]MKV font arrived: " + fontId.name);

        // When no bytes are supplied, the whole font file is read into an array of the file's
        // length.
        byte[] data = bytes;
        if (data == null) {
            File fontFile = fontId.file;
            data = new byte[(int) fontFile.length()];
            try {
                FileInputStream stream = new FileInputStream(fontFile);
                try {
                    stream.read(data);
                } catch (Throwable th2) {
                    try {
                        stream.close();
                    } catch (Throwable th3) {
                        // If closing fails after a failed read, both throwables are passed to
                        // g_2.a. The read error is then rethrown and ignored by the outer catch.
                        g_2.a(th2, th3);
                    }
                    throw th2;
                }
                stream.close();
            } catch (Exception e) {
                // read errors are ignored
            }
        }

        // An empty result is logged and dropped, and it does not replace a font that is already
        // pending.
        if (data.length > 0) {
            pendingFont = data;
            pendingFontName = fontId.name;
        } else {
            Log.e("LibassJni", "[subs-ass]onFontReady: Font read failed: " + fontId.name);
        }
    }

    @Override
    public boolean onInit(Object id, List list) {
        if (enabled) {
            // Drops earlier tracks and native state, so only the newest source stays active.
            resetState();

            // A two-element list means element 1 is the header and dialogue chunks follow, which
            // is mode 1. Anything else is treated as a whole script arriving through onData, which
            // is mode 3.
            int dataType = list != null && list.size() == 2 ? 1 : 3;

            tracks.add(new SubtitleTrack(id, dataType));
            if (dataType == 1 || dataType == 3) {
                // The native side addresses tracks by this hash, which is the same value stored in
                // SubtitleTrack.identityHash.
                int identityHash = System.identityHashCode(id);
                initAssTrackBox(identityHash);
                // The new native track starts with the current static settings, so changes survive
                // track switches.
                dimmer(dimLevel);
                setFontScale(fontScale);
                setLinePosition(linePosition);
                Log.d("LibassJni", "[subs-ass]onInit: initAssTrackBox for id " + identityHash);
                // The pending font is consumed once, by this track only.
                if (!mkvMode && pendingFont != null) {
                    addFont(identityHash, pendingFontName, pendingFont);
                    Log.d("LibassJni", "[subs-ass]font " + pendingFontName + " has been set to " + identityHash);
                    pendingFont = null;
                    pendingFontName = null;
                }
                if (dataType == 1) {
                    setAssHeader(identityHash, (byte[]) list.get(1));
                }

                ready = false;

                Log.d("LibassJni", "[subs-ass]onInit: ssa/ass dataList size is " + (list != null ? list.size() : 0));
            }
        }
        // Returning the enabled flag tells the source whether this listener accepted the track.
        return enabled;
    }

    /**
     * i is the index of the colon after the hour digit. For "0:01:05", the sum is 0*3600 + 0*600 +
     * 1*60 + 0*10 + 5 = 65 seconds. Subtracting Character.forDigit(0, 10), which is '0', turns
     * each ASCII digit into its number.
     */
    private long parseTimestamp(byte[] data, int i) {
        return (data[i - 1] - Character.forDigit(0, 10)) * 3600 +
                (data[i + 1] - Character.forDigit(0, 10)) * 600 +
                (data[i + 2] - Character.forDigit(0, 10)) * 60 +
                (data[i + 4] - Character.forDigit(0, 10)) * 10 +
                data[i + 5] - Character.forDigit(0, 10);
    }

    /**
     * Returns the absolute index of the first match at or after offset, or -1 when there is no
     * match.
     */
    private int indexOfByte(byte b, byte[] data, int offset) {
        int i = offset;
        while (i < data.length) {
            if (b == data[i]) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public void onData(Object id, byte[] bytes, int offset, int length) {
        if (enabled) {
            boolean isSubtitle = false;
            SubtitleTrack track = findTrack(tracks, id);
            if (track != null) {
                isSubtitle = true;
                if (track.mode == 1) {
                    // The colon search starts at index 9 and the comma search at index 30, both
                    // counted from the array start, not from offset.
                    int colon = indexOfByte((byte) ':', bytes, 9);
                    int textStart = indexOfByte((byte) ',', bytes, 30) + 1;
                    // The end timestamp's colon sits at colon+11, so colon+16 must still lie
                    // inside the array.
                    if (colon < 1 || colon + 16 >= bytes.length || textStart <= 0 || textStart > length || offset < 0) {
                        isSubtitle = false;
                        Log.w("LibassJni", "[subs-ass]onData: malformed dialogue chunk");
                    } else {
                        // parseTimestamp returns whole seconds, so the centiseconds are dropped
                        // before the value is scaled to milliseconds.
                        long startMillis = parseTimestamp(bytes, colon) * 1000L;
                        long endMillis = parseTimestamp(bytes, colon + 11) * 1000L;
                        // Only the text after the comma found at textStart, up to offset + length,
                        // goes to the native track.
                        appendAssChunk(System.identityHashCode(id), Arrays.copyOfRange(bytes, offset + textStart, offset + length), startMillis, endMillis);
                    }

                } else if (track.mode == 3 && !ready) {
                    byte[] buf = AppUtils.decodeBytes(bytes);
                    // The whole script is accepted only if it starts with 0xEF, the first byte of
                    // a UTF-8 byte order mark, or with '[' as a section header would. A mode-3
                    // track takes the script only while the class is not yet ready.
                    if (buf != null && buf.length > 0 && (buf[0] == -17 || buf[0] == '[')) {
                        setAssContent(track.identityHash, buf);
                        Log.d("LibassJni", "[subs-ass]onData: file data from SSA Parser");
                    } else {
                        isSubtitle = false;
                        Log.w("LibassJni", "[subs-ass]onData: file data from SSA Parser INVALID");
                    }
                }
                // The listener fires once per onInit, on the first accepted chunk or script.
                if (isSubtitle && !ready) {
                    ready = true;
                    if (readyListener != null) {
                        readyListener.onReady();
                        Log.d("LibassJni", "[subs-ass]onData: ssa/ass dialogues are ready");
                    }
                }
            } else {
                Log.e("LibassJni", "[subs-ass]onData: from not initialized idObject " + System.identityHashCode(id));
            }
        }
    }

    @Override
    public void onFinish(Object id) {

    }

    @Override
    public void onAttachmentsReady(Object id, List list) {
        if (mkvMode) {
            Log.d("LibassJni", "[subs-ass]onAttachmentsReady: MKV attachments arrived.");
        }
    }

    /**
     * State 0 is ignored. Hiding a surface that is currently visible first renders with -1 so that
     * no stale subtitle stays drawn.
     */
    public void setVisibilityState(int state, SurfaceView surfaceView) {
        if (!enabled) {
            return;
        }
        if (state == 0) {
            return;
        }

        if (surfaceView != null) {
            if (state != 2 && surfaceView.getVisibility() == View.VISIBLE) {
                renderFrame(-1L, 1); // clear LibAss screen manually
            }
            surfaceView.setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
        }
        visibilityState = state;
    }

    private class SubtitleTrack {
        public int identityHash;
        public WeakReference<Object> owner;
        public int mode;

        public SubtitleTrack(Object owner, int mode) {
            this.owner = new WeakReference<>(owner);
            this.mode = mode;
            this.identityHash = System.identityHashCode(owner);
        }
    }

    public LibassJni(Context context, SubtitleReadyListener readyListener) {
        // Clears any native state left by an earlier instance before this one registers.
        destroy();

        SubtitleSource.addListener(this);
        SiteKind.addListener(this, context);

        this.context = context;
        this.readyListener = readyListener;
        // The preference disables ASS, so its value is inverted. When disabled, most public
        // methods return early and onInit refuses tracks.
        this.enabled = !AppUtils.getBooleanPref(context, "pref_disable_ass", false);
        this.visibilityState = 0;

        // Runs even when disabled, so defaultFontPath is always computed.
        defaultFontPath = pickSystemFont();

        if (enabled) {
            reset();
            ready = false;
            setDefaultFont(defaultFontPath);
            setFontsDir(getFontsDir().getAbsolutePath());
        }
    }

    /**
     * Time -1 always reaches render, as a clear request, while the class is ready. Other times
     * render only when the state is visible. For example, sampleTime 1000 with delayMillis 0
     * renders at 1050, and any negative result becomes 0.
     */
    public void renderFrame(long sampleTime, int isMirror) {
        if (ready && !rendering) {
            rendering = true;
            if (visibilityState == 2 || sampleTime == -1L) { // 2 is "on", -1 is "off"
                render(sampleTime != -1L ? Math.max(0, sampleTime - delayMillis + 50L) : -1L, isMirror);
            }
            rendering = false;
        }
    }

    /**
     * Only acts while isRenderable is true. For example, 1.95 plus 0.1 gives 2.05, which is
     * clamped to 2.0. The current scale is returned either way.
     */
    public double adjustFontScale(boolean increase) {
        if (isRenderable()) {
            double d = fontScale + (increase ? 0.1d : -0.1d);
            fontScale = d;
            fontScale = Math.min(Math.max(d, 0.2d), 2.0d);
            setFontScale(fontScale);
            Log.d("LibassJni", "[subs-ass]font scale set to " + fontScale);
        }
        return fontScale;
    }

    public void resetFontScale() {
        if (isRenderable()) {
            fontScale = 1.0d;
            setFontScale(fontScale);
            Log.d("LibassJni", "[subs-ass]font scale set to " + fontScale);
        }
    }

    /**
     * Unlike the font scale, this applies even when nothing is renderable. For example, 98 plus 4
     * gives 102, which is clamped to 100.
     */
    public void adjustLinePosition(boolean increase) {
        double d = linePosition + (increase ? 4.0d : -4.0d);
        linePosition = d;
        linePosition = Math.max(Math.min(d, 100.0d), 0.0d);
        setLinePosition(linePosition);
    }

    public void resetLinePosition() {
        linePosition = 0.0d;
        setLinePosition(linePosition);
    }

    /**
     * Increasing lowers the number by 2, so 16 becomes 14, and the floor is 5.
     */
    public void adjustDimLevel(boolean increase) {
        int i = dimLevel + (increase ? -2 : 2);
        dimLevel = i;
        dimLevel = Math.max(Math.min(i, 16), 5);
        dimmer(dimLevel);
    }

    public void resetDimLevel() {
        dimLevel = 16;
        dimmer(dimLevel);
    }

    /**
     * Values are converted to strings so that applySettings can parse them back.
     */
    public Map getSettings() {
        Map<String, String> settings = new HashMap<>();
        settings.put("dimLevel", dimLevel + "");
        settings.put("fontScale", fontScale + "");
        settings.put("linePosition", linePosition + "");
        settings.put("delayMillis", delayMillis + "");
        return settings;
    }

    /**
     * Values are forwarded without the clamping the adjust methods apply, and parseInt or
     * parseDouble throw NumberFormatException on a malformed string. The delay value is only
     * stored.
     */
    public void applySettings(Map map) {
        if (map == null) return;

        if (map.containsKey("dimLevel")) {
            dimLevel = Integer.parseInt((String) map.get("dimLevel"));
            dimmer(dimLevel);
        }
        if (map.containsKey("fontScale")) {
            fontScale = Double.parseDouble((String) map.get("fontScale"));
            setFontScale(fontScale);
        }
        if (map.containsKey("linePosition")) {
            linePosition = Double.parseDouble((String) map.get("linePosition"));
            setLinePosition(linePosition);
        }
        if (map.containsKey("delayMillis")) {
            delayMillis = Integer.parseInt((String) map.get("delayMillis"));
        }
    }

    public void setDelayMillis(long millis) {
        // Keeps whole seconds, so 2500 is stored as 2 and getDelayMillis later returns 2000.
        this.delayMillis = (int) (millis / 1000L);
    }

    public long getDelayMillis() {
        return this.delayMillis * 1000;
    }

    /**
     * True only when the visibility state is 2 (visible), the data is ready, and ASS is enabled.
     */
    public boolean isRenderable() {
        return visibilityState == 2 && ready && enabled;
    }

    public void resetState() {
        reset();
        ready = false;
        tracks.clear();
    }

    /**
     * A SurfaceView passes its Surface to native code and null clears it. Any other View leaves
     * the current surface unchanged.
     */
    public void attachView(View layout) {
        if (!enabled) {
            return;
        }

        if (layout instanceof SurfaceView) {
            setSurface(((SurfaceView) layout).getHolder().getSurface());
        }

        if (layout == null) {
            setSurface(null);
        }
    }

    /**
     * The null-context check makes repeated calls return early. Native state is destroyed only
     * when detach is true.
     */
    public void release(boolean detach) {
        if (context == null) return;
        if (detach) destroy();
        context = null;
        pendingFont = null;
        tracks.clear();
        readyListener = null;
    }

    /**
     * Start and end times are in milliseconds, as computed in onData.
     */
    native void appendAssChunk(int identityHash, byte[] dialogue, long startMillis, long endMillis);

    native int addFont(int identityHash, String id, byte[] data);

    native void dimmer(int dimLevel);

    native void initAssTrackBox(int identityHash);

    public native void setFrameSize(int width, int height);

    native void setStorageSize(int width, int height);

    native void setSurface(Object surface);

    public native void setFontScale(double scale);

    native void setLinePosition(double pos);

    native void setDefaultFont(String path);

    public native void setMargins(int top, int bottom, int left, int right);

    public native void setUseMargins(int useMargins);

    native void setActiveId(int idObject);

    native void destroy();

    native void reset();

    native void render(long timeStamp, int mode);

    native void setFontsDir(String dir);

    native void setAssContent(int identityHash, byte[] pattern);

    native void setAssHeader(int identityHash, byte[] pattern);
}
