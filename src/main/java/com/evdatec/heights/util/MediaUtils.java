package com.evdatec.heights.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Hands picking and taking photos to the device's gallery and camera.
 */
public class MediaUtils {

    /**
     * Request codes that callers compare in onActivityResult.
     */
    public static final int RESULT_PICTURE_LIBRARY = 1000;
    public static final int RESULT_CAMERA = 1100;

    public interface LaunchCameraCallback {
        void onMediaCapturePathReady(String mediaCapturePath);
    }

    /**
     * Picks the file the camera writes to, tells the callback, then starts the camera.
     */
    public static void launchCamera(Activity activity, LaunchCameraCallback callback) {
        // Null when external storage is unavailable. The app's internal files folder is used then.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir.mkdirs();
        // A millisecond timestamp keeps names apart between captures.
        File file = new File(dir, "heights-" + System.currentTimeMillis() + ".jpg");
        // The path is reported before the camera starts, so the caller holds it when the result
        // comes back.
        callback.onMediaCapturePathReady(file.getPath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to this file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, RESULT_CAMERA);
    }

    public static void launchPictureLibrary(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, RESULT_PICTURE_LIBRARY);
    }

    /**
     * The file path behind a picked picture: a file: address's own path, or the media store's
     * data column for a content: one.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        // With no provider for the address, its path is returned as it is.
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            // No row gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static String getMediaFileMimeType(File mediaFile) {
        // Empty when the name has no extension. Lower-cased before lookup, so "JPG" maps like
        // "jpg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(mediaFile).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        // An unknown type gives "" rather than null.
        return mimeType == null ? "" : mimeType;
    }

    /**
     * The file's name, with the extension of its MIME type added when it has none.
     */
    public static String getMediaFileName(File mediaFile, String mimeType) {
        String name = mediaFile.getName();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // A name containing any dot is kept unchanged. An unknown MIME type adds nothing.
        if (!name.contains(".") && extension != null) {
            name = name + "." + extension;
        }
        return name;
    }
}
