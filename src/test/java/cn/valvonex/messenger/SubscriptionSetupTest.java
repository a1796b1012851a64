/*
 * Walks MainActivity's first run through the nickname dialog and then the subscription dialog that
 * it opens. It checks what ends up in the default shared preferences and in the POST to
 * register.php, which a StandInServer serves. Dialogs are found by title through
 * TestHost.dialogTitled. The main looper is idled after each button press, so the next dialog or
 * the saved choice is in place before it is checked.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** J3: the first-run nickname and subscription dialogs, the saved choice and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionSetupTest {

    /**
     * The titles by which the nickname and subscription dialogs are found.
     */
    private static final String NICK = "请随意输入一个昵称", TOPICS = "请选择希望订阅的视频类型或题材";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Starts the server before MainActivity, so the registration it sends can be recorded. Returns
     * with the nickname dialog showing.
     */
    private Application firstRun() throws Exception {
        Application app = TestHost.loopbackWifi();
        File root = folder.getRoot();
        TestHost.serve(root, "push.example/register/register.php", "OK");
        server = TestHost.server(root);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(TestHost.dialogTitled(NICK));
        return app;
    }

    /** Types the nickname and presses OK, which opens the subscription dialog. */
    private static AlertDialog enterNickname(String name) {
        AlertDialog d = (AlertDialog) TestHost.dialogTitled(NICK);
        editText(d.getWindow().getDecorView()).setText(name);
        // Idling lets the subscription dialog show before it is looked up by title.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) TestHost.dialogTitled(TOPICS);
    }

    /**
     * A depth-first search that returns the first EditText in the tree, or null when there is
     * none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void firstRunChoiceIsSavedAndRegistered() throws Exception {
        Application app = firstRun();
        AlertDialog topics = enterNickname("Tom");
        ListView list = topics.getListView();
        // "a" and "b" are checked by default; the third item (code "5") is added.
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        // A click through the ListView toggles the item's checked state as a user tap would.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        topics.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Tom", prefs.getString("username", null));
        // The three codes are stored as one comma-joined string.
        assertEquals("5,a,b", prefs.getString("subscription", null));
        // Polled, because the flag changes only after the click has returned.
        assertTrue(TestHost.waitFor(() -> !prefs.getBoolean("subscribepending", true)));
        StandInServer.Request r = server.requestsTo("/register/register.php").get(0);
        assertEquals("POST", r.method);
        String body = r.bodyText();
        // The commas are form-encoded as %2C in the body.
        assertTrue(body, body.contains("codes=5%2Ca%2Cb"));
        // The body holds the nickname followed by a dot.
        assertTrue(body, body.contains("name=Tom."));
        assertTrue(body, body.contains("clientId=" + prefs.getString("user_id", "?")));
        assertTrue(body, body.contains("ver=203"));
        // The clientId sent above is the stored user_id, which begins with u.
        assertTrue(prefs.getString("user_id", "").startsWith("u"));
    }

    @Test
    public void emptyNicknameThenCancelKeepsAskingAndSendsNothing() throws Exception {
        Application app = firstRun();
        // An empty nickname still leads to the subscription dialog, which is cancelled here.
        enterNickname("").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("", prefs.getString("subscription", ""));
        // The flag stays false, and no POST reaches the server.
        assertFalse(prefs.getBoolean("subscribepending", false));
        assertTrue(server.requestsTo("/register/register.php").isEmpty());
        // Neither a nickname nor a subscription was kept, so the next start asks again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(TestHost.dialogTitled(NICK));
    }
}
