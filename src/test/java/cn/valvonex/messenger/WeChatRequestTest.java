/*
 * Drives WXEntryActivity with intents whose "wx_request" extra is "get" or "show", and checks
 * where each request goes. A "get" opens MessageHistoryActivity in pick mode, and the picked
 * message's screen can share back through Platform.shared. A "show" opens ShowFromWXActivity and
 * saves the message to history. Robolectric records started activities but does not launch them,
 * so each test reads the next started intent from the application shadow and builds that activity
 * itself. Setup resets the static ShowFromWXActivity.sharedState and Platform.shared so no test
 * sees another's state.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.framework.Platform;
import cn.valvonex.messenger.wxapi.WXEntryActivity;
import standin.StandInServer;

/** J5: WeChat asks for content (history in pick mode, bring back to WeChat); WeChat hands in a message to show (J4). */
@RunWith(RobolectricTestRunner.class)
public class WeChatRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        app = TestHost.loopbackWifi();
        server = TestHost.server(folder.newFolder("standin"));
        TestHost.chooseStorageCard(app, folder.newFolder("cache"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // sharedState is static and outlives a single test in this JVM, so each test gets a new
        // AppState.
        ShowFromWXActivity.sharedState = new AppState();
        // The share call adds to Platform.shared, and clearing it lets the size check of 1 count
        // only this test's share.
        Platform.shared.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds the entry activity with the given extras and returns the intent it started. Reading
     * it also removes it from the queue, and the result is null when nothing was started.
     */
    private Intent fromWeChat(Intent extras) {
        Robolectric.buildActivity(WXEntryActivity.class, extras).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void getRequestPicksAMessageAndSendsItBackToWeChat() throws Exception {
        ContentValues v = new ContentValues();
        // This history row has deliverer 2, while a message shown from WeChat is saved with
        // deliverer 1. The row's body holds one entry with one video titled "E1", which becomes
        // the share title.
        v.put("ZDELIVERER", 2);
        v.put("ZDATEARRIVED", 1000L);
        v.put("ZTITLE", "Saved message");
        v.put("ZKIND", 2);
        v.put("ZBODY", ("{\"ms\":[{\"m\":\"blv-x\",\"t\":\"Film X\",\"v\":[{\"id\":\"v1\",\"s\":\"yk\",\"t\":\"E1\"}]}]}").getBytes());
        v.put("ZIMPORTED", false);
        // Exactly one row is inserted, so the list is expected to show exactly one item.
        app.getContentResolver().insert(MessageHistoryProvider.CONTENT_URI, v);

        Intent toHistory = fromWeChat(new Intent().putExtra("wx_request", "get"));
        assertEquals(MessageHistoryActivity.class.getName(), toHistory.getComponent().getClassName());
        Activity history = Robolectric.buildActivity(MessageHistoryActivity.class, toHistory).setup().get();
        // Only pick mode is shown here, and in pick mode the history screen offers the switch to
        // the movie list.
        assertTrue(history.findViewById(R.id.buttonSwitchToMovieList).isShown());
        ListView list = history.findViewById(android.R.id.list);
        // The list may fill after setup, so it is polled rather than checked once.
        assertTrue(TestHost.waitFor(() -> list.getChildCount() == 1));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Picking an item starts the message screen and also finishes the history screen.
        assertTrue(history.isFinishing());

        Intent toMessage = shadowOf(app).getNextStartedActivity();
        Activity message = MessageLinkTest.open(toMessage);
        ImageView poster = message.findViewById(R.id.imageViewPoster);
        assertTrue(TestHost.waitFor(() -> poster.getDrawable() != null));
        Button bringBack = message.findViewById(R.id.buttonBringBackToWeChat);
        assertTrue(bringBack.isShown());
        assertEquals("转发本消息到微信", bringBack.getText().toString());
        bringBack.performClick();
        // The main looper is run until idle so that work posted by the click reaches
        // Platform.shared before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, Platform.shared.size());
        Platform.ShareParams sent = Platform.shared.get(0);
        assertEquals("Wechat", sent.platform);
        assertEquals("E1", sent.title);
        assertNotNull("the poster placeholder of a message without a poster", sent.imageData);
        assertTrue(sent.url, sent.url.startsWith(
                "https://app.video-portal.example/douban.com/s/share.html#uri=valvonex%3A%2F%2Fshow%3Ftitle%3DE1%26json64%3D"));
    }

    @Test
    public void pickModeCanSwitchToTheMovieList() throws Exception {
        Intent toHistory = fromWeChat(new Intent().putExtra("wx_request", "get"));
        Activity history = Robolectric.buildActivity(MessageHistoryActivity.class, toHistory).setup().get();
        history.findViewById(R.id.buttonSwitchToMovieList).performClick();

        Intent toMovies = shadowOf(app).getNextStartedActivity();
        assertEquals(MoviesActivity.class.getName(), toMovies.getComponent().getClassName());
        // The movie list gets a request kind plus the original WeChat extras as a bundle, so it
        // can still answer the same "get" request.
        assertEquals("get_msg_title", toMovies.getStringExtra("start_request"));
        assertEquals("get", toMovies.getBundleExtra("start_request_intent").getString("wx_request"));
        assertTrue(history.isFinishing());
    }

    @Test
    public void showRequestOpensTheMessageUnderItsDescription() throws Exception {
        // With both wx_title and wx_description present, the message is titled by the description,
        // "Film night".
        Intent toMessage = fromWeChat(new Intent().putExtra("wx_request", "show")
                .putExtra("wx_title", "来自影视聚的消息").putExtra("wx_description", "Film night")
                .putExtra("wx_ext_info", MessageLinkTest.MESSAGE));
        assertEquals("Film night", toMessage.getStringExtra("showmsg_title"));
        // A show request with no title or description still passes the message text through.
        Intent untitled = fromWeChat(new Intent().putExtra("wx_request", "show").putExtra("wx_ext_info", MessageLinkTest.MESSAGE));
        assertEquals(MessageLinkTest.MESSAGE, untitled.getStringExtra("showmsg_message"));

        Activity message = MessageLinkTest.open(toMessage);
        assertTrue(MessageLinkTest.shown(message, R.id.textViewVideoTitle).contains("Episode One"));
        // Showing the message also saves it to history, with ZTITLE from the description and
        // deliverer 1.
        try (Cursor c = app.getContentResolver().query(MessageHistoryProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Film night", c.getString(c.getColumnIndex("ZTITLE")));
            assertEquals(1, c.getInt(c.getColumnIndex("ZDELIVERER")));
        }
    }

    @Test
    public void messageFileIsReadAndShowRequestWithoutContentIsIgnored() throws Exception {
        File file = folder.newFile("message.json");
        Files.write(file.toPath(), MessageLinkTest.MESSAGE.getBytes("UTF-8"));
        // Even though this request says "get", a wx_file_path makes the entry read the file and go
        // straight to ShowFromWXActivity with its text.
        Intent toMessage = fromWeChat(new Intent().putExtra("wx_request", "get")
                .putExtra("wx_title", "From a file").putExtra("wx_file_path", file.getPath()));
        assertEquals(ShowFromWXActivity.class.getName(), toMessage.getComponent().getClassName());
        assertEquals(MessageLinkTest.MESSAGE, toMessage.getStringExtra("showmsg_message"));

        // A show request with no message content starts nothing, and the entry activity stays open
        // instead of finishing.
        Activity wx = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("wx_request", "show")).setup().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(wx.isFinishing());
    }
}
