/*
 * Reads a picture's Exif rotation, and makes a resized, rotated copy of a picture as encoded
 * bytes. The degrees from getImageOrientation can be passed straight in as
 * createThumbnailFromUri's rotation. When the file can't be read, each method returns a default, 0
 * or null, instead of throwing.
 */
package com.evdatec.heights.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageHelper {

    /**
     * The clockwise rotation, in degrees, that the picture's Exif orientation asks for.
     */
    public static int getImageOrientation(Context context, String path) {
        try {
            // A missing orientation tag reads as normal, and flipped or transposed values fall to
            // default, so only the three plain rotations give a non-zero angle.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // A missing or unreadable file counts as not rotated.
            return 0;
        }
    }

    /**
     * The picture no wider than maxWidth and turned by rotation, encoded as PNG for "png" and
     * JPEG otherwise; null when it can't be read.
     */
    public static byte[] createThumbnailFromUri(Context context, Uri uri, int maxWidth,
            String fileExtension, int rotation) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // decodeStream gives null for data that is not an image, which is handled next.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                return null;
            }
            bitmap = Utils.resizeImageView(bitmap, maxWidth, rotation);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 100 matters only for JPEG; PNG is lossless and ignores it.
            bitmap.compress("png".equalsIgnoreCase(fileExtension) ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 100, out);
            return out.toByteArray();
        } catch (Exception e) {
            // A uri that can't be opened or read also ends here with null.
            return null;
        }
    }
}
