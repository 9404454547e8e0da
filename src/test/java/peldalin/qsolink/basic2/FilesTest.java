/*
 * Covers the app's file round trips. These are exports to Downloads through MediaStore, pickers
 * for config restore, plugin and station photo, photo viewing through the FileProvider, and
 * listing public files by extension. Picker tests follow one order: call the MainActivity opener,
 * check the started intent with picked(), register content with stream(), then deliver a result
 * with result(). calls() then reads the core's reaction back. The Media provider serves a fixed
 * path list so getPublicFilesJoined runs without real storage.
 */
package peldalin.qsolink.basic2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import androidx.core.content.FileProvider;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.util.ReflectionHelpers;

public class FilesTest extends AppTestBase {
    /**
     * The Downloads collection that both exports insert into.
     */
    static final Uri DL = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

    @Before
    public void clearFileProviderCache() {
        // FileProvider caches the roots of an earlier test's data dir.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Keeps the recorded core calls whose text starts with name, in their original order.
     */
    static List<String> calls(String name) {
        return core().stream().filter(c -> c.startsWith(name)).collect(Collectors.toList());
    }

    Uri stream(String path, String content) {
        Uri u = Uri.parse("content://picker/" + path);
        shadowOf(app.getContentResolver())
                .registerInputStream(u, new ByteArrayInputStream(content.getBytes()));
        return u;
    }

    IntentForResult picked(int requestCode, String type) {
        // Checks request code, GET_CONTENT action and MIME type of the launch the opener just
        // made.
        IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals(type, r.intent.getType());
        return r;
    }

    void result(IntentForResult r, int code, Uri data) {
        // receiveResult finds the request code from r's intent and delivers the code and picked
        // URI to the activity.
        shadowOf(activity).receiveResult(r.intent, code, new Intent().setData(data));
    }

    Intent viewed(String path) {
        // Clearing first makes the returned intent the one openImageViewer starts.
        shadowOf(activity).clearNextStartedActivities();
        MainActivity.openImageViewer(path);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs a Downloads export and checks the MediaStore entry and the bytes written. */
    void assertSaved(Runnable save, String name, String mime, String content) {
        ContentResolver cr = startApp().getContentResolver();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The shadow resolver gives the first insert into DL the URI DL/1, so the export's writes
        // to it land in out.
        shadowOf(cr).registerOutputStream(Uri.withAppendedPath(DL, "1"), out);
        save.run();
        InsertStatement s = shadowOf(cr).getInsertStatements().get(0);
        ContentValues v = s.getContentValues();
        assertEquals(DL, s.getUri());
        // name is a regex because the display name embeds date and time digits; on failure the
        // message shows the actual name.
        assertTrue(v.getAsString("_display_name"), v.getAsString("_display_name").matches(name));
        assertEquals(mime, v.getAsString("mime_type"));
        assertEquals("Download", v.getAsString("relative_path"));
        assertEquals(content, out.toString());
    }

    @Test
    public void adifLogIsExportedToDownloads() {
        assertSaved(() -> MainActivity.exportAdifToDownloadsJava("<CALL:5>F4ABC<EOR>"),
                "qsolink_log_\\d{8}_\\d{4}\\.adi", "text/plain", "<CALL:5>F4ABC<EOR>");
    }

    @Test
    public void configIsBackedUpToDownloads() {
        assertSaved(() -> MainActivity.backupConfigToDownloads("{\"tg\":9}"),
                "QSOLink_Basic_\\d{8}_\\d{4}\\.json", "application/json", "{\"tg\":9}");
    }

    @Test
    public void restoredConfigGoesToTheCoreOnlyWhenPicked() {
        startApp();
        MainActivity.openFilePickerForRestore();
        IntentForResult r = picked(8888, "*/*");
        // The content uses CRLF line endings and has no trailing newline.
        Uri cfg = stream("cfg.json", "{\"tg\":9,\r\n\"x\":1}");

        // A cancelled result sends nothing to the core, even with data attached.
        result(r, Activity.RESULT_CANCELED, cfg);
        assertEquals(List.of(), calls("configRestored"));
        result(r, Activity.RESULT_OK, cfg);
        // Worked example: "{"tg":9,\r\n"x":1}" arrives as two lines each ending in \n, so CRLF
        // becomes LF and a final newline is added.
        assertEquals(List.of("configRestored({\"tg\":9,\n\"x\":1}\n)"), calls("configRestored"));
    }

    @Test
    public void pluginIsCopiedToFilesAndAFailedOpenIsReported() throws Exception {
        startApp();
        MainActivity.openFilePickerForPlugin();
        IntentForResult r = picked(8889, "*/*");

        // The bytes are copied into files/codec_plugin.so and the core is told true; the
        // unreadable file URI below makes it report false.
        result(r, Activity.RESULT_OK, stream("codec.so", "ELF"));
        assertEquals("ELF", new String(Files.readAllBytes(new File(app.getFilesDir(), "codec_plugin.so").toPath())));
        result(r, Activity.RESULT_OK, Uri.parse("file:///missing/codec.so"));
        assertEquals(List.of("notifyPluginImported(true)", "notifyPluginImported(false)"), calls("notifyPlugin"));
    }

    @Test
    public void stationPhotoIsCopiedAndViewedThroughTheFileProvider() throws Exception {
        startApp();
        // The callsign is trimmed and upper-cased, so " f4abc " names the file photos/F4ABC.jpg.
        MainActivity.openImagePickerForStation(" f4abc ");
        IntentForResult r = picked(8890, "image/*");

        result(r, Activity.RESULT_OK, stream("img", "JPEG"));
        File photo = new File(app.getFilesDir(), "photos/F4ABC.jpg");
        assertEquals("JPEG", new String(Files.readAllBytes(photo.toPath())));
        assertEquals(List.of("notifyCustomPhotoSet(F4ABC, file://" + photo + ")"), calls("notifyCustomPhoto"));

        Intent view = viewed("file://" + photo);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A file under files/photos becomes a FileProvider content URI, with read permission
        // granted to the viewer.
        assertEquals("content://peldalin.qsolink.basic2.fileprovider/photos/F4ABC.jpg", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void photoResultNeedsAPendingCallsignAndViewerTakesOtherPaths() {
        startApp();
        MainActivity.startImagePicker("F4ABC");
        IntentForResult r = picked(8890, "image/*");
        result(r, Activity.RESULT_OK, stream("a", "1"));
        // The callsign is used once: a second result is ignored.
        result(r, Activity.RESULT_OK, stream("b", "2"));
        assertEquals(1, calls("notifyCustomPhoto").size());

        assertEquals("content://peldalin.qsolink.basic2.fileprovider/photos/F4ABC.jpg",
                viewed(app.getFilesDir() + "/photos/F4ABC.jpg").getDataString());
        // A content URI is passed to the viewer unchanged.
        assertEquals("content://media/external/images/7", viewed("content://media/external/images/7").getDataString());
    }

    /** Media provider stand-in: paths matching the LIKE argument, plus a null path. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String sel, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(p);
            // Any other selection or first column yields an empty cursor with the requested
            // columns.
            if (!"_data LIKE ?".equals(sel) || !"_data".equals(p[0])) return c;
            // A LIKE pattern such as %.adi becomes the regex .*\.adi. The null row is added on
            // every query, and the expected results show the app skips it.
            for (String f : new String[] {"/sdcard/a.adi", null, "/sdcard/b.json", "/sdcard/Download/c.adi"})
                if (f == null || f.matches(args[0].replace(".", "\\.").replace("%", ".*"))) c.addRow(new Object[] {f});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void publicFilesAreListedByExtension() {
        startApp();
        // Registers Media under the authority "media", which MediaStore URIs use, so the app's
        // query reaches it.
        Robolectric.buildContentProvider(Media.class).create("media");

        // Each matching path is followed by |, including the last; no match yields an empty
        // string.
        assertEquals("/sdcard/a.adi|/sdcard/Download/c.adi|", MainActivity.getPublicFilesJoined(".adi"));
        assertEquals("", MainActivity.getPublicFilesJoined(".zip"));
    }
}
