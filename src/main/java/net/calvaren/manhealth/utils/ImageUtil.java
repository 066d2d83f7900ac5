package net.calvaren.manhealth.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
    private static final String TAG = ImageUtil.class.getName();

    // Every helper returns null for a null input and never recycles the input, which may be a
    // shared resource bitmap.

    /**
     * Centre crop to a square whose side is the shorter side of src.
     */
    public static Bitmap cropToSquare(Bitmap src) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int side = Math.min(w, h);
        if (side <= 0) {
            return null;
        }
        return Bitmap.createBitmap(src, (w - side) / 2, (h - side) / 2, side, side);
    }

    /**
     * The centre of src clipped to a circle whose diameter is the shorter side of src.
     */
    public static Bitmap getCircleBitmap(Bitmap src) {
        Bitmap square = cropToSquare(src);
        if (square == null) {
            return null;
        }
        int side = square.getWidth();

        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        float r = side / 2f;
        canvas.drawCircle(r, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(square, 0, 0, paint);
        return output;
    }

    /**
     * A copy of src with its corners rounded by radius pixels.
     */
    public static Bitmap toRoundCorner(Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Rect rect = new Rect(0, 0, w, h);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return output;
    }

    /**
     * Decodes the image at uri scaled down by a power of two, so that it is still at least
     * reqWidth x reqHeight where possible. Returns null if it cannot be read.
     */
    public static Bitmap getBitmapWithSize(Context context, Uri uri, int reqWidth, int reqHeight) {
        if (context == null || uri == null) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (!decode(context, uri, options) || options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            return is == null ? null : BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            Log.w(TAG, "getBitmapWithSize - cannot read " + uri, e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "getBitmapWithSize - out of memory for " + uri, e);
            return null;
        } finally {
            close(is);
        }
    }

    private static boolean decode(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                return false;
            }
            BitmapFactory.decodeStream(is, null, options);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "getBitmapWithSize - cannot read " + uri, e);
            return false;
        } finally {
            close(is);
        }
    }

    private static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
