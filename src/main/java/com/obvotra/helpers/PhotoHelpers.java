/*
 * Static bitmap utilities: downscaling to size limits, reading EXIF rotation, bounds-only image
 * detection, saving to the shared image collection, sampled decoding and rotation.
 * getRotationAngle and RotateBitmap are meant to be used together, since the first returns the
 * angle the second applies.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class PhotoHelpers {

    /**
     * Shrinks by 75% steps until both sides are at most 2500; for example, 4000x3000 becomes
     * 3000x2250 after one step. Images already within the limit are copied at their own size.
     */
    public static Bitmap getResizedBitmap(Bitmap bm) {
        float newWidth = bm.getWidth();
        float newHeight = bm.getHeight();
        int width = bm.getWidth();
        int height = bm.getHeight();
        double resize = 0.75; //Image can be resized to 75% in case it larger then 2500px

        // Both sides are scaled together, so the aspect ratio is kept.
        while (newWidth > 2500 || newHeight > 2500) {
            newHeight = (float) (newHeight * resize);
            newWidth = (float) (newWidth * resize);
        }

        /* Create a Matrix for the manipulation */
        Matrix matrix = new Matrix();
        /* Resize the bitmap */
        matrix.postScale(newWidth / width, newHeight / height);
        /* Create the scaled Bitmap */
        return Bitmap
                .createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Halves both sides until neither exceeds 1200; for example, 4000x3000 goes to 2000x1500, then
     * to 1000x750.
     */
    public static Bitmap getSmallBitmap(Bitmap bm) {
        float newWidth = bm.getWidth();
        float newHeight = bm.getHeight();
        int width = bm.getWidth();
        int height = bm.getHeight();
        double resize = 0.5; //Image can be resized to 50% in case it larger then max size

        while (newWidth > 1200 || newHeight > 1200) {
            newHeight = (float) (newHeight * resize);
            newWidth = (float) (newWidth * resize);
        }

        /* Create a Matrix for the manipulation */
        Matrix matrix = new Matrix();
        /* Resize the bitmap */
        matrix.postScale(newWidth / width, newHeight / height);
        /* Create the scaled Bitmap */
        return Bitmap
                .createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; a missing tag or any other value,
     * such as a mirrored one, gives 0.
     */
    public static float getRotationAngle(String imagePath) throws IOException {
        ExifInterface exif = new ExifInterface(imagePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        float rotate = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                break;
        }
        return rotate;
    }

    /**
     * Decodes only the header; the decoder leaves width or height at -1 when the file cannot be
     * read as an image, without loading its pixels.
     */
    public static boolean isImage(File f) {
        if (f == null || !f.exists()) {
            return false;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), options);
        if (options.outWidth == -1 || options.outHeight == -1) {
            return false;
        } else {
            return true;
        }
    }

    public static Uri getImageUri(Activity a, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Saves the bitmap to the device's shared image collection under the title "Title" and
        // returns its content URI, or null when the image could not be saved.
        String path = MediaStore.Images.Media.insertImage(a.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    /**
     * A sample size of 4 yields a bitmap a quarter as wide and a quarter as high; decoding
     * failures give null.
     */
    public static Bitmap getBitmapFromLocalPath(String path, int sampleSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a new filtered bitmap; with 90 or 270 degrees, width and height are swapped.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
