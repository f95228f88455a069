/*
 * scaleCenterCrop builds the avatar bitmap, reading the EXIF orientation through exifRotation.
 * transformBitmapToBase64 then turns the result into JPEG base64 text.
 */
package fr.mirotix.android.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Avatar helpers: a square crop of the picked photo and its base64 text for avatar_encoded.
 */
public class ImageUtils {

    /**
     * Scales the bitmap to cover newWidth x newHeight and keeps its centre, turned upright by the
     * EXIF orientation of the file at path when it has one.
     */
    public static Bitmap scaleCenterCrop(String path, Bitmap source, int newWidth, int newHeight) {
        int rotation = exifRotation(path);
        // A 90 or 270 degree turn swaps width and height, so the scale is computed on the upright
        // size.
        boolean quarterTurn = rotation == 90 || rotation == 270;
        float sourceWidth = quarterTurn ? source.getHeight() : source.getWidth();
        float sourceHeight = quarterTurn ? source.getWidth() : source.getHeight();
        // The larger ratio makes the image cover the whole target. For example, a 4000x3000 photo
        // tagged 90 degrees and cropped to 200x200 is 3000x4000 upright; the scale is max(0.0667,
        // 0.05) = 0.0667, giving 200x267 with about 33 px cropped at top and bottom.
        float scale = Math.max(newWidth / sourceWidth, newHeight / sourceHeight);

        Matrix matrix = new Matrix();
        // The order of these steps matters. The source centre is moved to the origin so rotation
        // and scaling pivot on it, and the result is then centred on the target.
        matrix.postTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(newWidth / 2f, newHeight / 2f);

        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return dest;
    }

    public static String transformBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 90; NO_WRAP keeps the base64 text on one line with no line
        // breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static int exifRotation(String path) {
        // No path or an unreadable file means no rotation.
        if (path == null) {
            return 0;
        }
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
