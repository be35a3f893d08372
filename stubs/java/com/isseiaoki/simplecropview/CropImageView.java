package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * Replacement for SimpleCropView's CropImageView (com.isseiaoki:simplecropview 1.1.x), which no
 * served registry has. Only what CropFragment calls, with the library's names: the image is
 * fitted into the view (turned by the rotation), the crop frame is the largest centred rectangle
 * of the mode's ratio inside it (the whole image in FREE mode); dragging inside the frame moves
 * it, dragging a corner resizes it (keeping the ratio in fixed modes). getCroppedBitmap returns
 * the original's pixels inside the frame, turned like the shown image.
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        FREE(0, 0), SQUARE(1, 1), RATIO_4_3(4, 3), RATIO_3_4(3, 4), RATIO_16_9(16, 9),
        RATIO_9_16(9, 16);

        final int ratioX;
        final int ratioY;

        CropMode(int ratioX, int ratioY) {
            this.ratioX = ratioX;
            this.ratioY = ratioY;
        }
    }

    public enum ShowMode {SHOW_ALWAYS, SHOW_ON_TOUCH}

    /** A positive angle turns the image clockwise on screen. */
    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int value;

        RotateDegrees(int value) {
            this.value = value;
        }
    }

    private static final int NONE = 0, MOVE = 1, LEFT_TOP = 2, RIGHT_TOP = 3, LEFT_BOTTOM = 4,
            RIGHT_BOTTOM = 5;

    private Bitmap bitmap;
    private int angle;
    private CropMode cropMode = CropMode.FREE;
    private ShowMode handleShowMode = ShowMode.SHOW_ALWAYS;
    private ShowMode guideShowMode = ShowMode.SHOW_ALWAYS;
    private final Matrix matrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float handleRadius;
    private final float minFrame;
    private boolean touching;
    private int dragging = NONE;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        minFrame = 50 * density;
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
        invalidate();
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
        invalidate();
    }

    public void rotateImage(RotateDegrees degrees) {
        angle = (angle + degrees.value + 360) % 360;
        layoutImage();
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        angle = 0;
        super.setImageBitmap(bm);
        layoutImage();
        invalidate();
    }

    /**
     * Decodes the Uri (content:// or file://) on a worker thread, sub-sampled to at most twice
     * the screen's larger side; on the main thread it then shows the bitmap and calls onSuccess,
     * or calls onError with the cause.
     */
    public void loadAsync(final Uri uri, final LoadCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final Bitmap decoded = decode(uri);
                mainHandler.post(() -> {
                    setImageBitmap(decoded);
                    callback.onSuccess();
                });
            } catch (final Throwable error) {
                mainHandler.post(() -> callback.onError(error));
            }
        }).start();
    }

    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int max = 2 * Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > max) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap result;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            result = BitmapFactory.decodeStream(in, null, options);
        }
        if (result == null) {
            throw new IOException("Cannot decode " + uri);
        }
        return result;
    }

    /**
     * The original's pixels inside the frame, turned by the current rotation; null without an
     * image. Safe to call off the main thread.
     */
    public Bitmap getCroppedBitmap() {
        Bitmap source = bitmap;
        if (source == null || imageRect.isEmpty()) {
            return null;
        }
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF r = new RectF(frame);
        inverse.mapRect(r);
        int left = Math.max(0, Math.round(r.left));
        int top = Math.max(0, Math.round(r.top));
        int width = Math.max(1, Math.min(source.getWidth(), Math.round(r.right)) - left);
        int height = Math.max(1, Math.min(source.getHeight(), Math.round(r.bottom)) - top);
        Matrix rotation = new Matrix();
        rotation.setRotate(angle);
        return Bitmap.createBitmap(source, left, top, width, height, rotation, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the turned image inside the padded view, leaving room for the handles, and resets the frame. */
    private void layoutImage() {
        imageRect.setEmpty();
        frame.setEmpty();
        float aw = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * handleRadius;
        float ah = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * handleRadius;
        if (bitmap == null || aw <= 0 || ah <= 0) {
            return;
        }
        boolean turned = angle % 180 != 0;
        float bw = turned ? bitmap.getHeight() : bitmap.getWidth();
        float bh = turned ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.min(aw / bw, ah / bh);
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(angle);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getPaddingLeft() + handleRadius + aw / 2f,
                getPaddingTop() + handleRadius + ah / 2f);
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(imageRect);
        resetFrame();
    }

    /** The largest rectangle of the mode's ratio centred in the image; the whole image in FREE mode. */
    private void resetFrame() {
        frame.set(imageRect);
        if (imageRect.isEmpty() || cropMode == CropMode.FREE) {
            return;
        }
        float ratio = cropMode.ratioX / (float) cropMode.ratioY;
        float w = Math.min(imageRect.width(), imageRect.height() * ratio);
        float h = w / ratio;
        frame.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2,
                imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragging = hitTest(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging == MOVE) {
                    float dx = Math.max(imageRect.left - frame.left,
                            Math.min(imageRect.right - frame.right, x - lastX));
                    float dy = Math.max(imageRect.top - frame.top,
                            Math.min(imageRect.bottom - frame.bottom, y - lastY));
                    frame.offset(dx, dy);
                } else if (dragging != NONE) {
                    resizeTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                dragging = NONE;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private int hitTest(float x, float y) {
        float reach = handleRadius * 2;
        boolean left = Math.abs(x - frame.left) <= reach;
        boolean right = Math.abs(x - frame.right) <= reach;
        boolean top = Math.abs(y - frame.top) <= reach;
        boolean bottom = Math.abs(y - frame.bottom) <= reach;
        if (left && top) return LEFT_TOP;
        if (right && top) return RIGHT_TOP;
        if (left && bottom) return LEFT_BOTTOM;
        if (right && bottom) return RIGHT_BOTTOM;
        return frame.contains(x, y) ? MOVE : NONE;
    }

    /**
     * Moves the dragged corner towards (x, y) with the opposite corner fixed, inside the image
     * and not smaller than the minimum; fixed modes keep their ratio.
     */
    private void resizeTo(float x, float y) {
        boolean leftSide = dragging == LEFT_TOP || dragging == LEFT_BOTTOM;
        boolean topSide = dragging == LEFT_TOP || dragging == RIGHT_TOP;
        float anchorX = leftSide ? frame.right : frame.left;
        float anchorY = topSide ? frame.bottom : frame.top;
        float maxW = leftSide ? anchorX - imageRect.left : imageRect.right - anchorX;
        float maxH = topSide ? anchorY - imageRect.top : imageRect.bottom - anchorY;
        float w = Math.min(maxW, Math.max(Math.min(minFrame, maxW), leftSide ? anchorX - x : x - anchorX));
        float h = Math.min(maxH, Math.max(Math.min(minFrame, maxH), topSide ? anchorY - y : y - anchorY));
        if (cropMode != CropMode.FREE) {
            float ratio = cropMode.ratioX / (float) cropMode.ratioY;
            w = Math.min(Math.max(w, h * ratio), Math.min(maxW, maxH * ratio));
            h = w / ratio;
        }
        frame.set(leftSide ? anchorX - w : anchorX, topSide ? anchorY - h : anchorY,
                leftSide ? anchorX : anchorX + w, topSide ? anchorY : anchorY + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, matrix, paint);
        // The image outside the frame is dimmed.
        paint.setColor(0xAA000000);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, paint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawRect(frame, paint);
        if (guideShowMode == ShowMode.SHOW_ALWAYS || touching) {
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            for (int i = 1; i < 3; i++) {
                float gx = frame.left + frame.width() * i / 3;
                float gy = frame.top + frame.height() * i / 3;
                canvas.drawLine(gx, frame.top, gx, frame.bottom, paint);
                canvas.drawLine(frame.left, gy, frame.right, gy, paint);
            }
        }
        if (handleShowMode == ShowMode.SHOW_ALWAYS || touching) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(frame.left, frame.top, handleRadius, paint);
            canvas.drawCircle(frame.right, frame.top, handleRadius, paint);
            canvas.drawCircle(frame.left, frame.bottom, handleRadius, paint);
            canvas.drawCircle(frame.right, frame.bottom, handleRadius, paint);
        }
    }
}
