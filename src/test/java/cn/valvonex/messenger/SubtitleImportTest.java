/*
 * Opens subtitle, font and archive files through ACTION_VIEW intents to MainActivity and checks
 * where their contents land. Plain files go to the subtitle or font folder, archive contents go to
 * an unzipped folder inside the subtitle folder, and SubtitlesProvider lists the subtitle folder.
 * Archives go through a password dialog that openArchive answers. The fixture archives are copied
 * from test resources under /j18/ into a temporary folder, so they open as file URIs. Results are
 * awaited through TestHost.waitFor and the latest toast.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract.Document;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import cn.valvonex.player2.provider.SubtitlesProvider;

/**
 * J18: subtitle and font files, and archives of them (7-Zip-JBinding, with a password prompt), opened by VIEW
 * land in the subtitle or font folder that SubtitlesProvider serves to a file manager.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleImportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One SRT cue with CRLF line ends. Being all ASCII, its byte length equals its String length,
     * which the size check below relies on.
     */
    private static final String SRT = "1\r\n00:00:01,000 --> 00:00:02,000\r\nHello\r\n";

    private Uri fixture(String name) throws Exception {
        File f = new File(folder.getRoot(), name);
        // A missing resource gives a null stream, and Files.copy then throws.
        try (InputStream in = getClass().getResourceAsStream("/j18/" + name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(f);
    }

    private static void view(Uri uri) {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
    }

    /** Opens the archive by VIEW and answers its password prompt. */
    private static void openArchive(Uri archive, String password) throws Exception {
        view(archive);
        EditText[] field = new EditText[1];
        // The dialog may appear only after background work, so the latest dialog is polled until
        // it shows and has input_text. The field is kept in a one-element array that the lambda
        // can assign.
        assertTrue(TestHost.waitFor(() -> {
            AlertDialog d = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && (field[0] = d.findViewById(R.id.input_text)) != null;
        }));
        // A null password leaves the field empty and simply presses OK.
        if (password != null) field[0].setText(password);
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subtitleAndFontFilesLandInTheirFoldersServedToFileManagers() throws Exception {
        Application app = TestHost.loopbackWifi();
        // The name is upper case, yet the file is later found as movie.srt.
        File srt = folder.newFile("Movie.SRT");
        Files.write(srt.toPath(), SRT.getBytes(StandardCharsets.UTF_8));
        File ttf = folder.newFile("demo.ttf");
        // Four bytes, the length checked once the font has been copied.
        Files.write(ttf.toPath(), new byte[] {0, 1, 0, 0});
        view(Uri.fromFile(srt));
        view(Uri.fromFile(ttf));

        File sub = new File(AppUtils.getSubsDir(app), "movie.srt");
        File font = new File(AppUtils.getAssFontsDir(app), "demo.ttf");
        // The length, not existence, is polled, so both files are complete before they are read.
        assertTrue(TestHost.waitFor(() -> sub.length() == SRT.length() && font.length() == 4));
        assertEquals(SRT, new String(Files.readAllBytes(sub.toPath()), StandardCharsets.UTF_8));

        SubtitlesProvider provider = Robolectric.setupContentProvider(SubtitlesProvider.class);
        // The subs folder is listed with movie.srt as its first row.
        try (Cursor c = provider.queryChildDocuments("subs", null, (String) null)) {
            assertTrue(c.moveToFirst());
            assertEquals("movie.srt", c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
        }
    }

    @Test
    public void zipIsExtractedIntoSubtitleFolder() throws Exception {
        Application app = TestHost.loopbackWifi();
        openArchive(fixture("subs.zip"), null);
        File sub = new File(new File(AppUtils.getSubsDir(app), "unzipped"), "movie.srt");
        // The toast confirms extraction before the file is read.
        assertTrue(TestHost.waitFor(() -> "字幕已提取".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(SRT, new String(Files.readAllBytes(sub.toPath()), StandardCharsets.UTF_8));
        // The font from the zip lands in the same unzipped folder as the subtitle.
        assertTrue(new File(sub.getParentFile(), "demo.ttf").exists());
    }

    @Test
    public void encryptedSevenZipOpensWithPasswordAndShowsSubtitleManager() throws Exception {
        Application app = TestHost.loopbackWifi();
        // A file manager that browses document folders.
        Intent browse = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://cn.valvonex.messenger.subtitles/"),
                "vnd.android.document/directory");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.files";
        ri.activityInfo.name = "com.example.files.Browse";
        // Lets the provider's root resolve to an activity, so opening the subtitle manager after
        // extraction has a target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, ri);

        openArchive(fixture("locked.7z"), "secret");
        File ass = new File(new File(AppUtils.getSubsDir(app), "unzipped"), "movie.chs.ass");
        assertTrue(TestHost.waitFor(() -> "字幕已提取".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("[Script Info]\nTitle: demo\n", new String(Files.readAllBytes(ass.toPath()), StandardCharsets.UTF_8));
        Intent shown = null;
        // Drains the started activities, keeping the last one, which must be the browse intent for
        // the provider's root.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) shown = i;
        assertNotNull(shown);
        assertEquals(browse.getData(), shown.getData());
    }

    @Test
    public void wrongArchivePasswordExtractsNothing() throws Exception {
        Application app = TestHost.loopbackWifi();
        // locked.7z hides even its names (opening fails); locked.zip lists them and fails on extracting.
        for (String name : new String[] {"locked.7z", "locked.zip"}) {
            ShadowToast.reset();
            openArchive(fixture(name), "wrong");
            // The wait's result is not asserted; the assertion below names the archive and reports
            // whichever toast appeared.
            TestHost.waitFor(() -> "无法打开下载管理器".equals(ShadowToast.getTextOfLatestToast())
                    || "字幕已提取".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(name, "无法打开下载管理器", ShadowToast.getTextOfLatestToast());
            File unzipped = new File(AppUtils.getSubsDir(app), "unzipped");
            // A missing file has length 0, so this passes whether the outputs are absent or empty.
            assertFalse(name, new File(unzipped, "movie.chs.ass").length() > 0 || new File(unzipped, "movie.srt").length() > 0);
        }
    }
}
