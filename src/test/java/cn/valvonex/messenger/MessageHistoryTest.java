/*
 * Exercises MessageHistoryActivity against rows inserted straight into MessageHistoryProvider. It
 * checks marking and unmarking through a row's context menu, the marked-only filter, deleting one
 * row or all unmarked rows, and opening a row. It also checks restoring the filter from saved
 * state, the empty-list text, and concurrent inserts. seed runs before every test and leaves two
 * messages listed newest first. Helpers read the on-screen rows by their first-line text and read
 * ZFAVOR from the provider, which returns -1 once a row is gone.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J6: the message history lists saved messages; mark, filter marked, delete, delete all unmarked, open a row. */
@RunWith(RobolectricTestRunner.class)
public class MessageHistoryTest {

    private Application app;
    /**
     * The controller is kept so a test can save state and destroy the activity; activity is
     * reassigned when it is rebuilt.
     */
    private ActivityController<MessageHistoryActivity> controller;
    private Activity activity;

    @Before
    public void seed() throws Exception {
        app = TestHost.loopbackWifi();
        // Arrival times of 1000 and 2000 fix the order, and the list shows the later one first.
        save("Older message", 1000L);
        save("Newer message", 2000L);
        controller = Robolectric.buildActivity(MessageHistoryActivity.class).setup();
        activity = controller.get();
        // The list fills asynchronously, so seed waits until both rows are laid out.
        assertTrue(TestHost.waitFor(() -> rows().size() == 2));
    }

    /** Stores a message the way VideoCacheDao.saveMessage does. */
    private void save(String title, long arrived) {
        ContentValues v = new ContentValues();
        v.put("ZDELIVERER", 2);
        v.put("ZDATEARRIVED", arrived);
        v.put("ZTITLE", title);
        v.put("ZKIND", 2);
        // The body goes into the provider as a byte array, not as a string.
        v.put("ZBODY", "{\"ms\":[{\"m\":\"blv-x\",\"v\":[{\"id\":\"v1\",\"s\":\"yk\",\"t\":\"E1\"}]}]}".getBytes());
        v.put("ZIMPORTED", false);
        app.getContentResolver().insert(MessageHistoryProvider.CONTENT_URI, v);
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Only child views that are currently laid out are read, so rows scrolled off screen would
        // not count; the few rows here all fit.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.rowFirstLine)).getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.rowFirstLine)).getText().toString())) return row;
        }
        // Listing the rows that were found makes a failed lookup show what was on screen.
        throw new AssertionError("no row " + title + " in " + rows());
    }

    /** Long-presses the row and picks the context menu item. */
    private void contextMenu(String title, String item) {
        row(title).performLongClick();
        // The long-press posts the context menu as a dialog; idling lets it appear before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Menu rows are found by platform ids looked up by name with getIdentifier, since those
        // ids are not public in android.R.
        ListView items = menu.findViewById(activity.getResources().getIdentifier("select_dialog_listview", "id", "android"));
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i).findViewById(activity.getResources().getIdentifier("title", "id", "android"))).getText().toString().equals(item)) {
                // The position doubles as the item id.
                items.performItemClick(items.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Opens the screen's menu and taps the button. */
    private void menu(String button) {
        View menuButton = null;
        for (View v : activity.getWindow().getDecorView().getTouchables()) {
            // If several buttons carry the menu label, the last one found is used.
            if (v instanceof Button && "菜单".contentEquals(((Button) v).getText())) menuButton = v;
        }
        menuButton.performClick();
        // Opening the menu makes layout_menu's buttons visible, which getTouchables needs in order
        // to return them.
        for (View v : activity.findViewById(R.id.layout_menu).getTouchables()) {
            if (v instanceof Button && button.contentEquals(((Button) v).getText())) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu button " + button);
    }

    private int favor(String title) {
        try (Cursor c = app.getContentResolver().query(MessageHistoryProvider.CONTENT_URI, null, "ZTITLE=?",
                new String[] { title }, null)) {
            // Returns 1 when marked and 0 when unmarked, as the tests expect, and -1 when no row
            // has that title, meaning it was deleted.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("ZFAVOR")) : -1;
        }
    }

    @Test
    public void marksFiltersCleansUpAndOpensARow() throws Exception {
        assertEquals(List.of("Newer message", "Older message"), rows());

        contextMenu("Older message", "标记/取消标记");
        assertEquals(1, favor("Older message"));
        // The mark icon updates only after the list reloads, so it is polled.
        assertTrue(TestHost.waitFor(() -> row("Older message").findViewById(R.id.rowMark).getVisibility() == View.VISIBLE));

        // The same button toggles the filter: the first press shows only marked rows, the second
        // shows all rows again.
        menu("只显示已标记的条目");
        assertTrue(TestHost.waitFor(() -> rows().equals(List.of("Older message"))));
        menu("只显示已标记的条目");
        assertTrue(TestHost.waitFor(() -> rows().size() == 2));

        // Only the unmarked Newer message is deleted, and the marked one stays.
        menu("删除所有未标记的短讯");
        assertTrue(TestHost.waitFor(() -> rows().equals(List.of("Older message"))));
        assertEquals(-1, favor("Newer message"));

        // After the deletion, Older message is the only row, at position 0.
        list().performItemClick(row("Older message"), 0, list().getItemIdAtPosition(0));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("cn.valvonex.messenger.REVIEW_MESSAGE", open.getAction());
        assertEquals(ShowFromWXActivity.class.getName(), open.getComponent().getClassName());
        // The opened URI ends in the row id; Older message was the first insert, so its id is 1.
        assertEquals("content://cn.valvonex.message/1", open.getDataString());
    }

    @Test
    public void markAgainUnmarksAndDeleteRemovesOneRow() throws Exception {
        contextMenu("Newer message", "标记/取消标记");
        assertEquals(1, favor("Newer message"));
        contextMenu("Newer message", "标记/取消标记");
        assertEquals(0, favor("Newer message"));

        contextMenu("Newer message", "删除");
        assertTrue(TestHost.waitFor(() -> rows().equals(List.of("Older message"))));
        assertEquals(-1, favor("Newer message"));
    }

    @Test
    public void markedFilterIsRestoredFromSavedState() throws Exception {
        contextMenu("Older message", "标记/取消标记");
        menu("只显示已标记的条目");
        assertTrue(TestHost.waitFor(() -> rows().equals(List.of("Older message"))));

        android.os.Bundle saved = new android.os.Bundle();
        // State is saved before the old activity is destroyed, so the new one depends on the
        // bundle alone.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // setup(saved) passes the bundle to the new activity's create and restore steps.
        activity = Robolectric.buildActivity(MessageHistoryActivity.class).setup(saved).get();
        assertTrue(TestHost.waitFor(() -> rows().equals(List.of("Older message"))));
    }

    @Test
    public void emptyHistorySaysSo() throws Exception {
        // With no row marked, deleting all unmarked rows empties the list.
        menu("删除所有未标记的短讯");
        assertTrue(TestHost.waitFor(() -> rows().isEmpty()));
        View empty = activity.findViewById(R.id.textViewEmptyMessage);
        // isShown also requires every ancestor to be visible, not just the view itself.
        assertTrue(empty.isShown());
        assertEquals("还没有收到短讯", ((TextView) empty).getText().toString());
    }

    @Test
    public void messagesInsertedAtOnceByTwoClientsGetTheirOwnRows() throws Exception {
        // Synchronized because both client threads add to it at once.
        List<String[]> inserted = java.util.Collections.synchronizedList(new ArrayList<>());
        Thread[] clients = new Thread[2];
        for (int t = 0; t < clients.length; t++) {
            final int client = t;
            clients[t] = new Thread(() -> {
                for (int i = 0; i < 100; i++) {
                    ContentValues v = new ContentValues();
                    v.put("ZDELIVERER", 2);
                    // Arrival times stay distinct per client: client 0 uses 10000 to 10099 and
                    // client 1 uses 20000 to 20099.
                    v.put("ZDATEARRIVED", 10000L * (client + 1) + i);
                    v.put("ZTITLE", "Client " + client + " #" + i);
                    v.put("ZKIND", 2);
                    v.put("ZBODY", ("{\"n\":" + i + "}").getBytes());
                    v.put("ZIMPORTED", false);
                    // Each insert returns the new row's URI. The loop below queries every URI and
                    // expects its own title, so no two inserts may share a row.
                    android.net.Uri uri = app.getContentResolver().insert(MessageHistoryProvider.CONTENT_URI, v);
                    inserted.add(new String[] { "Client " + client + " #" + i, String.valueOf(uri) });
                }
            });
            clients[t].start();
        }
        // join waits for both clients to finish before any row is read.
        for (Thread client : clients) client.join();
        for (String[] row : inserted) {
            try (Cursor c = app.getContentResolver().query(android.net.Uri.parse(row[1]), null, null, null, null)) {
                assertTrue(row[1], c.moveToFirst());
                assertEquals(row[0], c.getString(c.getColumnIndex("ZTITLE")));
            }
        }
    }
}
