/*
 * Shares, emails and saves media files through Android intents and the MediaStore, and reports
 * each outcome to an optional ShareCallback as one of the RESULT_ codes. getInstance keeps one
 * plug-in per context, and every method works through that stored context. Several methods cast
 * the context to Activity to read its title or to post toasts on the UI thread. Shared files reach
 * other apps either as FileProvider content URIs or, in openSpecificSharePanel, as copies that
 * moveToPublic, copy and getImageContentUri place in the public Pictures collection. Errors are
 * logged, shown as a toast and reported as RESULT_ERROR.
 */
package com.norrino.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SharePlugin {
    /**
     * Shared by every call, and replaced whenever getInstance sees a different context.
     */
    static SharePlugin instance;
    protected static final String LogTag = "SharingPlugin";

    private Context mContext;

    private SharePlugin(Context context) {
        mContext = context;
    }

    /**
     * A new context, such as a recreated Activity, replaces the plug-in, so a destroyed Activity is
     * not kept.
     */
    public static SharePlugin getInstance(Context context) {
        // Contexts are compared by reference, so only the same object reuses the plug-in.
        if (instance == null || instance.mContext != context) {
            instance = new SharePlugin(context);
        }
        return instance;
    }

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_USER_CANCELLED = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_DENIED = 3;

    /**
     * result is one of the RESULT_ codes. activityName is the name passed to
     * openSpecificSharePanel, and null for every other method.
     */
    public interface ShareCallback {
        void onResult(int result, String activityName);
    }

    /**
     * Opens the system chooser for a send intent that carries text, a title and, when filePath is
     * not null, the file as a content URI. RESULT_SUCCESS means the chooser was started, not that
     * anything was sent.
     */
    public void openSharePanel(String title, String text, String filePath, String mimeType, ShareCallback callback) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(mimeType);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TITLE, title);

        Uri imageUri = null;
        if (filePath != null) {
            try {
                File file = new File(filePath);
                // The authority must match a FileProvider declared for this package. getUriForFile
                // throws for a file outside that provider's configured paths, and that case ends
                // here as RESULT_ERROR.
                String providerAuthority = mContext.getPackageName() + ".provider";
                imageUri = FileProvider.getUriForFile(mContext, providerAuthority, file);

                sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            } catch (Exception ex) {
                Log.e(LogTag, ex.getLocalizedMessage());
                showErrorToast(ex.getLocalizedMessage());
                if (callback != null) { callback.onResult(RESULT_ERROR, null); }
                return;
            }
        }

        try {
            Intent chooserIntent = Intent.createChooser(sharingIntent, null);
            if (imageUri != null) {
                // The read grant goes on the chooser intent so that the app the user picks can
                // open the URI.
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            mContext.startActivity(chooserIntent);

            if (callback != null) { callback.onResult(RESULT_SUCCESS, null); }

        } catch (Exception ex) {
            Log.e(LogTag, ex.getLocalizedMessage());
            showErrorToast(ex.getLocalizedMessage());
            if (callback != null) { callback.onResult(RESULT_ERROR, null); }
        }
    }

    /**
     * Sends straight to the first app whose package or activity name contains activityname. Only
     * the app side is lowercased, so activityname must itself be lowercase to match. Returns true
     * when that app was started and false when none matched or a step failed. It also returns true
     * when no app handles the MIME type at all.
     */
    public boolean openSpecificSharePanel(String activityname, String text, String filePath, String mimeType, ShareCallback callback) {
        boolean idExists = true;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(mimeType);
        PackageManager pm = mContext.getPackageManager();
        // Lists every activity that can take a send intent of this MIME type; the loop ends at the
        // first match.
        List<ResolveInfo> sharingResolveInfos = pm.queryIntentActivities(sharingIntent, 0);

        if (!sharingResolveInfos.isEmpty()) {
            for (final ResolveInfo app : sharingResolveInfos) {
                Log.i(LogTag, app.activityInfo.packageName);
                Log.i(LogTag, app.activityInfo.name);

                if (app.activityInfo.packageName.toLowerCase(Locale.US).contains(activityname) || app.activityInfo.name.toLowerCase(Locale.US).contains(activityname)) {
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                    if (filePath != null) {
                        try {
                            String ext = "";
                            // The extension counts only when its dot comes after the last slash:
                            // "/a/b.png" gives ".png", while "/a.b/c" gives an empty extension.
                            if (filePath.lastIndexOf(".") > filePath.lastIndexOf("/")) {
                                ext = filePath.substring(filePath.lastIndexOf("."));
                            }
                            // Names the copy by the current time, as month-day-year, AM/PM marker
                            // and hour-minute-second, followed by the source extension.
                            String savedFileName = DateFormat.format("MM-dd-yy aa hh-mm-ss", new Date().getTime()) + ext;
                            // No FileProvider URI is used here. The file is copied into the public
                            // Pictures folder under the activity title and shared by its
                            // MediaStore URI.
                            Uri imageUri = moveToPublic(mContext, filePath, Environment.DIRECTORY_PICTURES, savedFileName, mimeType);
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        } catch (Exception ex) {
                            // Also catches a failed or refused MediaStore insert (a null URI, or a
                            // MIME type that the image collection does not take).
                            Log.e(LogTag, ex.getLocalizedMessage());
                            showErrorToast(ex.getLocalizedMessage());
                            if (callback != null) { callback.onResult(RESULT_ERROR, activityname); }
                            return false;
                        }
                    }

                    // Limits the chooser to the matched package, so it lists only that app's
                    // targets.
                    sharingIntent.setPackage(app.activityInfo.packageName);
                    try {
                        mContext.startActivity(Intent.createChooser(sharingIntent, null) );
                        if (callback != null) { callback.onResult(RESULT_SUCCESS, activityname); }
                        return true;

                    } catch (Exception ex) {
                        Log.e(LogTag, ex.getLocalizedMessage());
                        showErrorToast(ex.getLocalizedMessage());
                        if (callback != null) { callback.onResult(RESULT_ERROR, activityname); }
                        return false;
                    }
                } else {
                    // Set for each app that does not match. A match returns first, so reaching the
                    // end with this false means no app matched.
                    idExists = false;
                }
            }

            if (!idExists) {
                return false;
            }
        }

        return true;
    }

    /**
     * Re-encodes an image file into a new MediaStore image row in Pictures/folderName. The MIME
     * type comes from the extension: "shot.jpg" gives "image/jpeg" and "shot.png" gives
     * "image/png". A path with no dot makes the whole path the extension.
     */
    public void saveToGallery(String title, String description, String folderName, String filePath, ShareCallback callback) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues contentValues = new ContentValues();
        String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
        String mimeType = "image/" + ("jpg".equals(ext) ? "jpeg" : ext);

        // The display name is title followed by the current time in Date's string form.
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title + " " + Calendar.getInstance().getTime());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, description);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH is the MediaStore column used from Q on. Older versions take an
            // absolute DATA path instead.
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + folderName);
        } else {
            // Before Q the file path is set here as Pictures/folderName/title.ext, and the folder
            // is created if it is absent.
            File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + folderName);
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            File mediaImage = new File(myDir, title + "." + ext);
            String imagePath = mediaImage.getAbsolutePath();
            contentValues.put(MediaStore.Images.Media.DATA, imagePath);
        }
        // A null URI means the row could not be created. It is reported as RESULT_ERROR with a
        // toast, and nothing is written.
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        if (imageUri == null) {
            ((Activity)mContext).runOnUiThread(() ->
                Toast.makeText(mContext, "Image URL is empty", Toast.LENGTH_LONG).show()
            );
            if (callback != null) { callback.onResult(RESULT_ERROR, null); }
            return;
        } else {
            try(OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                // Decodes the whole source file into a Bitmap before anything is written.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, Uri.fromFile(new File(filePath)));
                // The source is re-encoded at quality 100 in the format that the row declares:
                // PNG or WEBP for those extensions, else JPEG.
                Bitmap.CompressFormat format = "png".equals(ext) ? Bitmap.CompressFormat.PNG
                        : "webp".equals(ext) ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
                bitmap.compress(format, 100, outputStream);
                ((Activity)mContext).runOnUiThread(() ->
                        Toast.makeText(mContext, "OK", Toast.LENGTH_LONG).show()
                );
                if (callback != null) { callback.onResult(RESULT_SUCCESS, null); }

            } catch (IOException ex) {
                ((Activity)mContext).runOnUiThread(() ->
                        Toast.makeText(mContext, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show()
                );
                if (callback != null) { callback.onResult(RESULT_ERROR, null); }
            }
        }
    }

    /**
     * Copies a video file byte for byte into a new MediaStore video row under Movies/folderName.
     * The MIME type is "video/" plus the extension, so "clip.mp4" gives "video/mp4". Unlike
     * saveToGallery, nothing is re-encoded.
     */
    public void saveVideoToGallery(String title, String description, String folderName, String filePath, ShareCallback callback) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues contentValues = new ContentValues();
        String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
        String mimeType = "video/" + ext;

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title + " " + Calendar.getInstance().getTime());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.Video.Media.DESCRIPTION, description);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + folderName);
        } else {
            String moviesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
            File myDir = new File(moviesDirectory + "/" + folderName);
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            File mediaVideo = new File(myDir, title + "." + ext);
            String videoPath = mediaVideo.getAbsolutePath();
            contentValues.put(MediaStore.Video.Media.DATA, videoPath);
        }

        Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

        if (videoUri == null) {
            ((Activity)mContext).runOnUiThread(() ->
                    Toast.makeText(mContext, "Video URL is empty", Toast.LENGTH_LONG).show()
            );
            if (callback != null) { callback.onResult(RESULT_ERROR, null); }
            return;
        } else {
            try (final InputStream inputStream = new FileInputStream(new File(filePath));
                 final OutputStream outputStream = resolver.openOutputStream(videoUri)) {
                byte[] readData = new byte[8 * 1024];
                int readCount;
                // Copies in 8 KiB chunks until read reports the end of the stream.
                while ((readCount = inputStream.read(readData)) > 0) {
                    outputStream.write(readData, 0, readCount);
                }
                ((Activity) mContext).runOnUiThread(() ->
                        Toast.makeText(mContext, "OK", Toast.LENGTH_LONG).show()
                );

                if (callback != null) { callback.onResult(RESULT_SUCCESS, null); }

            } catch (IOException ex) {
                Log.e(LogTag, ex.getLocalizedMessage());
                ((Activity) mContext).runOnUiThread(() ->
                        Toast.makeText(mContext, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show()
                );
                if (callback != null) { callback.onResult(RESULT_ERROR, null); }
            }
        }
    }

    /**
     * Copies filePath into the public folder contentType/activity title and returns a content URI
     * for the copy. From Q on, it inserts a MediaStore image row and streams the file into it.
     * Before Q, it writes the file directly, then looks up or inserts its row through
     * getImageContentUri. An IOException from the copy reaches the caller.
     */
    private Uri moveToPublic(Context cxt, String filePath, String contentType, String savedFileName, String mimeType) throws IOException {
        File inputFile = new File(filePath);
        // The context must be an Activity; its title names the target folder.
        String appName = ((Activity)cxt).getTitle().toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = cxt.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, savedFileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, contentType + File.separator + appName);

            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            copy(inputFile, resolver.openOutputStream(uri));

            return uri;
        } else {
            File storePath = new File(Environment.getExternalStoragePublicDirectory(contentType) + "/" + appName);
            storePath.mkdirs();
            File outputFile = new File(storePath.getPath() + "/" + savedFileName);
            // createNewFile leaves an existing file in place, and the FileOutputStream in copy
            // then overwrites it.
            outputFile.createNewFile();
            copy(inputFile, outputFile);
            return getImageContentUri(cxt, outputFile);
        }
    }

    /**
     * Returns the MediaStore URI for an image file, looked up by its absolute path. A matching row
     * with _ID 42 gives EXTERNAL_CONTENT_URI with "/42" appended. With no matching row, a row is
     * inserted if the file exists; otherwise the result is null.
     */
    private Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private void copy(File src, File dst) throws IOException {
        copy(src, new FileOutputStream(dst));
    }

    private void copy(File src, OutputStream out) throws IOException {
        // Because out is named in the resource list, the caller's stream is closed as well,
        // including one opened from a MediaStore URI.
        try (out; InputStream in = new FileInputStream(src)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Asks the media scanner to index the file at filePath by broadcasting its file URI.
     */
    public void updateThumbnail(String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setData(uri);
        mContext.sendBroadcast(intent);
    }

    /**
     * Opens an email app directly, with no chooser, passing a subject, text, one recipient and an
     * optional attachment. A null email becomes a single empty recipient, and a null or empty
     * filePath sends no attachment. Returns true with RESULT_SUCCESS once the activity has
     * started.
     */
    public boolean shareEmail(String title, String text, String email, String filePath, ShareCallback callback) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("vnd.android.cursor.dir/email");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TITLE, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email == null ? "" : email});

        if (filePath != null && filePath.length() > 0) {
            try {
                File file = new File(filePath);
                String providerAuthority = mContext.getPackageName() + ".provider";
                Uri imageUri = FileProvider.getUriForFile(mContext, providerAuthority, file);
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            } catch (Exception ex) {
                Log.e(LogTag, ex.getLocalizedMessage());
                showErrorToast(ex.getLocalizedMessage());
                if (callback != null) { callback.onResult(RESULT_ERROR, null); }
                return false;
            }
        }

        try {
            // Throws when no activity handles the intent, which is reported as RESULT_ERROR.
            mContext.startActivity(sendIntent);

            if (callback != null) { callback.onResult(RESULT_SUCCESS, null); }
            return true;
        } catch (Exception ex) {
            Log.e(LogTag, ex.getLocalizedMessage());
            showErrorToast(ex.getLocalizedMessage());
            if (callback != null) { callback.onResult(RESULT_ERROR, null); }
            return false;
        }
    }

    /**
     * Posts the toast to the UI thread, so callers on other threads can use it; the context must
     * be an Activity.
     */
    private void showErrorToast(final String message) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
