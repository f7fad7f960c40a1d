/*
 * Exercises SharePlugin's share, gallery, thumbnail and e-mail calls on a Robolectric activity.
 * Each test starts from a fresh singleton and an empty FileProvider cache, and writes its input
 * file into the activity's files directory. It then inspects what the plugin left behind: the
 * started intent from the activity shadow, the rows and byte streams recorded by the shadow
 * content resolver, the latest toast, and the callback results collected as "result:name" text.
 * FailingMediaStore is installed under the media store authority when an insert has to fail.
 */
package com.norrino.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    private Activity activity;
    private SharePlugin plugin;
    private final List<String> results = new ArrayList<>();
    /**
     * Each callback becomes "result:name"; in these tests 0 comes with the runs that succeed and 2
     * with those that fail, and name is null except for openSpecificSharePanel, where it is the
     * requested app.
     */
    private final SharePlugin.ShareCallback callback = (result, name) -> results.add(result + ":" + name);

    @Before
    public void setUp() throws Exception {
        // getInstance keeps one plugin in a static field; clearing it keeps a plugin made for an
        // earlier test's activity from being reused.
        SharePlugin.instance = null;
        // FileProvider keeps the path roots it reads for an authority in a static map, so it is
        // emptied to make the roots be read again against this test's files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        plugin = SharePlugin.getInstance(activity);
    }

    private File file(String name, byte[] bytes) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private ShadowContentResolver resolver() {
        return shadowOf(activity.getContentResolver());
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = resolver().getInsertStatements();
        // Only the newest insert is checked, which is the row the call under test just wrote.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void openSharePanelStartsChooserWithContentUri() throws IOException {
        File file = file("score.txt", new byte[]{1});
        plugin.openSharePanel("Title", "Text", file.getPath(), "text/plain", callback);

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The read grant sits on the chooser itself so that whichever app is picked can open the
        // content URI.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));
        // A file in the files directory becomes a content URI on the app's provider authority, so
        // files-dir/score.txt maps to .../files/score.txt.
        assertEquals(Uri.parse("content://com.norrino.SatelliteTracker.provider/files/score.txt"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(List.of("0:null"), results);
    }

    @Test
    public void openSharePanelRejectsFileOutsideProviderPaths() {
        // A path under no provider root can't be turned into a content URI: nothing starts, a
        // toast names the path and the callback reports 2.
        plugin.openSharePanel("Title", "Text", "/outside/score.txt", "text/plain", callback);
        assertNull(started());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("/outside/score.txt"));
        assertEquals(List.of("2:null"), results);
    }

    private static ResolveInfo target(String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        return info;
    }

    @Test
    public void openSpecificSharePanelTargetsMatchingApp() throws IOException {
        Intent query = new Intent(Intent.ACTION_SEND).setType("image/png");
        // Two apps answer a PNG send, and asking for "beta" must pick com.beta.app over
        // com.alpha.app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, target("com.alpha.app", "com.alpha.app.Share"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, target("com.beta.app", "com.beta.app.Share"));
        // Bytes written to this media URI are captured so the copy can be compared; the send
        // intent is expected to carry this same URI.
        Uri copy = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        resolver().registerOutputStream(copy, copied);
        byte[] bytes = {1, 2, 3};

        assertTrue(plugin.openSpecificSharePanel("beta", "Text", file("shot.png", bytes).getPath(), "image/png", callback));

        ContentValues row = lastInsert();
        // The display name must be two-digit groups with dashes around an AM or PM marker, ending
        // in .png, and the row goes under Pictures/ followed by the activity's title.
        assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("\\d\\d-\\d\\d-\\d\\d [AP]M \\d\\d-\\d\\d-\\d\\d\\.png"));
        assertEquals("Pictures/" + activity.getTitle(), row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(bytes, copied.toByteArray());
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("com.beta.app", send.getPackage());
        assertEquals(copy, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // No installed app matches "gamma", so the call returns false, starts nothing and adds no
        // callback result.
        assertFalse(plugin.openSpecificSharePanel("gamma", "Text", null, "image/png", callback));
        assertNull(started());
        // With inserts into the media store failing, no copy can be made: false is returned and
        // the callback reports 2 with the app name.
        Robolectric.setupContentProvider(FailingMediaStore.class, MediaStore.AUTHORITY);
        assertFalse(plugin.openSpecificSharePanel("beta", "Text", "x", "image/png", callback));
        assertEquals(List.of("0:beta", "2:beta"), results);
    }

    @Test
    public void saveToGalleryWritesJpegRow() throws IOException {
        File image = new File(activity.getFilesDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4×4 JPEG is encoded into the file so the stored bytes can be checked for the
            // JPEG start marker.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver().registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);

        plugin.saveToGallery("Sky", "Night sky", "Stars", image.getPath(), callback);

        ContentValues row = lastInsert();
        // The display name starts with the title and a space, and the album lands under Pictures/.
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("Sky "));
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Night sky", row.getAsString(MediaStore.Images.Media.DESCRIPTION));
        assertEquals("Pictures/Stars", row.getAsString("relative_path"));
        byte[] jpeg = written.toByteArray();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so what reached the media store is JPEG
        // data.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("0:null"), results);
    }

    /** A media store whose inserts fail. */
    public static class FailingMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        /**
         * Returning null here is what makes the plugin's gallery writes fail in the tests that
         * install this provider.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void saveToGalleryReportsFailedInsert() throws IOException {
        Robolectric.setupContentProvider(FailingMediaStore.class, MediaStore.AUTHORITY);
        plugin.saveToGallery("Sky", "Night sky", "Stars", file("shot.jpg", new byte[]{1}).getPath(), callback);
        // A null insert result is reported both by this toast and by callback result 2.
        assertEquals("Image URL is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("2:null"), results);
    }

    @Test
    public void saveVideoToGalleryCopiesBytes() throws IOException {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver().registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), written);
        // 20000 bytes cycling through every byte value, so any lost, repeated or reordered part of
        // the copy changes the compared array.
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;

        plugin.saveVideoToGallery("Clip", "Launch", "Rockets", file("clip.mp4", bytes).getPath(), callback);

        ContentValues row = lastInsert();
        assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Launch", row.getAsString(MediaStore.Video.Media.DESCRIPTION));
        // Videos go under Movies/ with the album name, where images go under Pictures/.
        assertEquals("Movies/Rockets", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(bytes, written.toByteArray());
        assertEquals(List.of("0:null"), results);
    }

    @Test
    public void updateThumbnailBroadcastsFileUri() {
        // The media scanner is asked to pick up the file through a broadcast carrying a file: URI
        // of the given path.
        plugin.updateThumbnail("/sdcard/Pictures/shot.png");
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/Pictures/shot.png")), scan.getData());
    }

    @Test
    public void shareEmailSendsAddressAndAttachment() throws IOException {
        assertTrue(plugin.shareEmail("Subject", "Body", "a@b.c", file("log.txt", new byte[]{1}).getPath(), callback));
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("vnd.android.cursor.dir/email", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"a@b.c"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.parse("content://com.norrino.SatelliteTracker.provider/files/log.txt"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // An empty attachment path still sends the e-mail, only without EXTRA_STREAM, and still
        // reports 0.
        assertTrue(plugin.shareEmail("Subject", "Body", "a@b.c", "", callback));
        assertFalse(started().hasExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of("0:null", "0:null"), results);
    }
}
