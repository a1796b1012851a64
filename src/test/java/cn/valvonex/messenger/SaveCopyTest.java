/*
 * Checks that a video opened through a VIEW intent is copied out byte for byte, either into a
 * folder chosen with the document-tree picker or, when no picker exists, into Downloads through
 * MediaStore. Two small content providers play the system's part: FolderProvider answers document
 * queries, create-document calls and file opens against a temporary directory, and MediaProvider
 * extends it to record insert values and serve files named by the returned row id. Each test opens
 * the file in MainActivity, presses the neutral button of the dialog naming the file, confirms the
 * save dialog, then polls until the copy reaches the source's length before comparing bytes.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J17: a file opened by VIEW is saved, through the "check files" button, into a folder the user picks. */
@RunWith(RobolectricTestRunner.class)
public class SaveCopyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The picked folder as the system's document UI serves it (a tree of plain files under root). A plain
     * ContentProvider speaking the documents protocol, since Robolectric queries a DocumentsProvider the old way.
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; each test sets it
         * before registering the provider. Every document id is a path relative to this directory.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The document id is a relative path such as Saved or Saved/holiday.mp4 and maps
            // straight to a file under root.
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor c = new MatrixCursor(projection);
            File f = new File(root, id);
            // A URI ending in children asks for a listing of the directory; any other asks for the
            // single document, giving an empty cursor when the file does not exist.
            if (!"children".equals(uri.getLastPathSegment())) {
                if (f.exists()) row(c, id, f);
            } else {
                // Child ids append the name to the parent id, keeping every id equal to its
                // relative path.
                for (File child : f.listFiles()) row(c, id + "/" + child.getName(), child);
            }
            return c;
        }

        /**
         * RowBuilder.add by column name skips columns missing from the requested projection, so
         * this serves any projection. Directories may take new children; files are writable and
         * always typed video/mp4.
         */
        private static void row(MatrixCursor c, String id, File f) {
            MatrixCursor.RowBuilder r = c.newRow();
            r.add(Document.COLUMN_DOCUMENT_ID, id);
            r.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            r.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "video/mp4");
            r.add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
            r.add(Document.COLUMN_SIZE, f.length());
            r.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                // createNewFile leaves an existing file in place without an exception, so asking
                // twice for the same name still returns its URI.
                new File(root, id).createNewFile();
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the mode string, such as w or rw, into the flags
            // ParcelFileDescriptor.open expects.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void openedFileIsSavedToPickedFolderWithSameBytes() throws Exception {
        // The returned application is kept because its shadow records the picker activity started
        // later.
        Application app = TestHost.loopbackWifi();
        FolderProvider.root = folder.newFolder("storage");
        // The Saved directory must exist, since the provider resolves the tree URI below and
        // creates the copy inside it as a real file.
        new File(FolderProvider.root, "Saved").mkdir();
        // The authority must match the one in the tree URI built for the picker's answer.
        Robolectric.setupContentProvider(FolderProvider.class, "test.documents");

        File source = folder.newFile("holiday.mp4");
        byte[] bytes = new byte[200 * 1024];
        // Each byte is (i * 31) truncated to a byte, a pattern that changes from byte to byte, so
        // a dropped, repeated or zero-filled chunk in the 200 KiB copy would not compare equal.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        Files.write(source.toPath(), bytes);

        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(source), "video/mp4")).setup().get();
        // The dialog naming the file appears asynchronously, so the test polls for it before
        // pressing its neutral button, which starts the save.
        TestHost.waitFor(() -> LocalFilePlayTest.dialogSaying("holiday.mp4") != null);
        LocalFilePlayTest.dialogSaying("holiday.mp4").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.waitFor(() -> TestHost.dialogTitled("保存到这个文件夹吗？") != null);
        AlertDialog confirm = (AlertDialog) TestHost.dialogTitled("保存到这个文件夹吗？");
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm click posted, which starts the folder picker.
        shadowOf(Looper.getMainLooper()).idle();

        // The picker's start is recorded on the application's shadow, not the activity's.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Answering the picker with a tree URI for Saved leads the app to create holiday.mp4
        // through the provider's call method and write into it through openFile.
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "Saved");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));

        File copy = new File(FolderProvider.root, "Saved/holiday.mp4");
        // The copy is written in the background, so the test waits for the full length before
        // comparing every byte.
        assertTrue(TestHost.waitFor(() -> copy.length() == bytes.length));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    /** MediaStore's downloads, as the system serves them: each insert is a new file under root. */
    public static class MediaProvider extends FolderProvider {
        /**
         * Keeps the values of the last insert so the test can check the name and relative path the
         * app asked for.
         */
        static ContentValues inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert answers row 1, so every file created through this provider is named 1.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the last segment, 1, is used as the file name, and MODE_CREATE is added because
            // no file exists until the app opens it for writing.
            return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }
    }

    @Test
    public void withoutFolderPickerTheCopyGoesToDownloadsThroughMediaStore() throws Exception {
        Application app = TestHost.loopbackWifi();
        // No system folder picker on this device.
        shadowOf(app).checkActivities(true);
        MediaProvider.root = folder.newFolder("media");
        // Registered under the media authority, the one MediaStore URIs use, so the app's insert
        // and open reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File source = folder.newFile("holiday.mp4");
        // Content is irrelevant here; only the byte equality and the insert values are checked.
        byte[] bytes = "not really a video".getBytes();
        Files.write(source.toPath(), bytes);

        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(source), "video/mp4")).setup();
        TestHost.waitFor(() -> LocalFilePlayTest.dialogSaying("holiday.mp4") != null);
        LocalFilePlayTest.dialogSaying("holiday.mp4").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.waitFor(() -> TestHost.dialogTitled("保存到这个文件夹吗？") != null);
        ((AlertDialog) TestHost.dialogTitled("保存到这个文件夹吗？")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Named 1 after the row id the provider's insert returned.
        File copy = new File(MediaProvider.root, "1");
        assertTrue(TestHost.waitFor(() -> copy.length() == bytes.length));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals("holiday.mp4", MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Only the Download/ prefix of the relative path is checked; anything after the slash may
        // vary.
        assertTrue(MediaProvider.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Download/"));
    }
}
