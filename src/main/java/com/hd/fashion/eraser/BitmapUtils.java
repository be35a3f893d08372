package com.hd.fashion.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Bitmap helpers for the eraser screen.
 */
public class BitmapUtils {

    /**
     * Decodes the file at path, sub-sampled by powers of two while it is more than twice the
     * screen's larger side, so a camera photo does not fill the memory. Null if it cannot be
     * decoded.
     */
    public static Bitmap loadBitmap(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screen = Math.max(metrics.widthPixels, metrics.heightPixels);
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (side / sample > 2 * screen) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap, keeping its aspect ratio, to the largest size that fits in width x
     * height. The result is always a new mutable ARGB_8888 bitmap, so it can be drawn on and
     * keeps transparency.
     */
    public static Bitmap fitToSize(Bitmap bitmap, int width, int height) {
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, null, new Rect(0, 0, w, h),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
