/*
 * Launches the app under Robolectric the way a device would, then reports what it shows. It
 * resolves the manifest activity for an intent built from system properties and runs that
 * activity, idling the main looper for a set time. It then prints the visible view tree of the
 * activity and of each dialog still showing, and draws the decor view into a PNG. The optional
 * StandInServer starts before the activity so that the app's network calls can reach it, and it
 * stops at the end, after the screenshot is written.
 */
package cn.valvonex.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The start command (README): Robolectric creates the Application and the activity that the manifest
 * names for the intent (the launcher by default), runs the main looper, prints the visible views with
 * their ids and texts, and writes target/screen.png. Properties: start.action, start.data, start.type,
 * start.text, start.seconds, standin.root (a folder for the stand-in server). Not a test: its name
 * matches none of surefire's patterns, so only -Dtest=StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = TestHost.loopbackWifi();
        // The app's own external folder stands for the storage card a device user picks on first run.
        if (!PreferenceManager.getDefaultSharedPreferences(app).contains("videoCacheSDPath")) {
            // Runs only when the storage path key is missing, so a value already stored is kept.
            TestHost.chooseStorageCard(app, app.getExternalFilesDir(null));
        }
        String root = System.getProperty("standin.root");
        // Without standin.root no server starts, and the null is checked again before stop at the
        // end.
        StandInServer server = root == null ? null : StandInServer.start(new File(root));

        // Defaults to MAIN. For example, -Dstart.action=android.intent.action.VIEW with start.data
        // builds a VIEW intent, which gets no launcher category.
        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        if (Intent.ACTION_MAIN.equals(intent.getAction())) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String data = System.getProperty("start.data"), type = System.getProperty("start.type");
        // setDataAndType is used even when one of the two is null, because setting data and type
        // one at a time would clear the other.
        if (data != null || type != null) intent.setDataAndType(data == null ? null : Uri.parse(data), type);
        if (System.getProperty("start.text") != null) intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("start.text"));
        // Limiting resolution to the app's own package means the match is an activity its own
        // manifest declares.
        intent.setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        // Fails with the intent in the message instead of dereferencing a null ri.activityInfo
        // below.
        if (ri == null) throw new IllegalArgumentException("no activity in the manifest for " + intent);
        intent.setClassName(app, ri.activityInfo.name);
        System.out.println("intent: " + intent + " -> " + ri.activityInfo.name);

        // setup() drives the activity through create, start, resume and visible. asSubclass throws
        // ClassCastException if the resolved class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        // Runs posted and delayed work for start.seconds of simulated time, 2 by default. For
        // example, -Dstart.seconds=10 lets work delayed up to ten seconds run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("start.seconds", 2)));

        print(activity.getWindow().getDecorView(), "");
        // The isShowing check skips dialogs in this list that are no longer on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("dialog:");
                print(d.getWindow().getDecorView(), "  ");
            }
        }
        // Reports the first activity the app asked to start, if any; Robolectric only records it
        // and does not launch it.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) System.out.println("started: " + next);
        System.out.println("finishing: " + activity.isFinishing());

        View root0 = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; 360dp by 640dp at xhdpi's 2x density is
        // a 720 by 1280 pixel screen.
        Bitmap b = Bitmap.createBitmap(root0.getWidth(), root0.getHeight(), Bitmap.Config.ARGB_8888);
        root0.draw(new Canvas(b));
        // mkdirs returning false because the folder already exists is ignored. The relative path
        // resolves against the working directory.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality value has no effect on lossless PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        if (server != null) server.stop();
    }

    private static void print(View v, String indent) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole; children are printed two more spaces in.
        if (!v.isShown()) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry throw Resources.NotFoundException, a
                // RuntimeException, and the raw number is printed instead.
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + v.getId();
            }
        }
        // Buttons and EditTexts are TextViews, so their labels and contents are printed too.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
