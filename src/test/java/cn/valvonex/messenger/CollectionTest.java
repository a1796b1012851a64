/*
 * Exercises collections in both directions. The first test plays a local file so it enters the
 * play history, walks the main menu into the Wi-Fi push flow, selects the first played item and
 * reads the JSON written for the push user. The second writes a collection JSON, opens it with a
 * VIEW intent, and reads the app's collections.json once the import has stored it.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import cn.valvonex.player2.Player2Activity;

/** J19: played items exported as a collection JSON for the push user; a collection JSON opened by VIEW imported. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    /**
     * Files created here are deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any view whose text contains the string, ignoring case, so
        // only exact matches are kept. get(0) then throws if nothing is left.
        found.removeIf(v -> !text.contentEquals(((android.widget.TextView) v).getText()));
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectedPlayedItemIsExportedAsCollection() throws Exception {
        Application app = TestHost.loopbackWifi();
        File clip = folder.newFile("clip.mp4");
        Uri uri = Uri.fromFile(clip);
        // Playing the file leaves it in the play history.
        Robolectric.buildActivity(Player2Activity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*")
                .putExtra("title", "clip.mp4")).setup().get().finish();

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu ignores taps in its first 400 ms (elapsed time starts near 0 here).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tapText(main, "菜单");
        tapText(main, "Wi-Fi推送服务");
        // Each dialog on the way is passed with its neutral button: first the send dialog, then
        // the help dialog, after which the selection list appears.
        click((AlertDialog) TestHost.dialogTitled("开始发送"), DialogInterface.BUTTON_NEUTRAL);
        click((AlertDialog) TestHost.dialogTitled("帮助"), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog select = (AlertDialog) TestHost.dialogTitled("请选择");
        assertNotNull(select);
        // Row 0 is taken to be the played clip. The positive button writes the export.
        LocalFilePlayTest.tapRow(select, 0);
        click(select, DialogInterface.BUTTON_POSITIVE);

        // The export is a file named to_push_user in the messages directory. Its type is
        // valvonex.collections, and data[0].list[0] holds the title and, in src.uris[0], the
        // played URI.
        File out = new File(AppUtils.getMessagesDir(app, true), "to_push_user");
        JSONObject sent = new JSONObject(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals("valvonex.collections", sent.getString("type"));
        JSONObject item = sent.getJSONArray("data").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        assertEquals("clip.mp4", item.getString("title"));
        assertEquals(uri.toString(), item.getJSONObject("src").getJSONArray("uris").getString(0));
    }

    @Test
    public void collectionJsonOpenedByViewIsImported() throws Exception {
        Application app = TestHost.loopbackWifi();
        File shared = folder.newFile("shared.json");
        // A collection named Trip with one entry, in the same shape the export writes.
        Files.write(shared.toPath(), ("{\"type\":\"valvonex.collections\",\"ver\":\"1.0\",\"data\":[{\"name\":\"Trip\",\"list\":"
                + "[{\"title\":\"Day 1\",\"src\":{\"uris\":[\"https://media.example/day1.mp4\"]}}]}]}").getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared))).setup();

        File stored = new File(AppUtils.getFilesDirectory(app), "collections.json");
        // The import finishes after the activity is set up, so the test waits for the file.
        assertTrue(TestHost.waitFor(stored::exists));
        JSONArray collections = new JSONObject(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("data");
        // The imported collection is read from the end of the data array, after any collections
        // already stored.
        JSONObject trip = collections.getJSONObject(collections.length() - 1);
        // The stored name keeps the imported one and adds a suffix after " - ", so only the prefix
        // is compared.
        assertTrue(trip.getString("name").startsWith("Trip - "));
        assertEquals("Day 1", trip.getJSONArray("list").getJSONObject(0).getString("title"));
    }
}
