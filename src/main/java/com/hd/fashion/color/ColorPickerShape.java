package com.hd.fashion.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The colour wheel of the picker: rings of dots around a centre dot. Hue goes round the wheel
 * and saturation out from the centre; density is the number of rings, centre included. All dots
 * are drawn at the current brightness. A touch selects the nearest dot, and the selected colour
 * carries the brightness and alpha set from outside.
 */
public class ColorPickerShape extends View {
    /**
     * The shape of the wheel's dots. CIRCLE draws every dot as a circle of the same size.
     */
    public enum WheelType {
        CIRCLE
    }

    /**
     * Told when a touch on the wheel ends with a colour selected.
     */
    public interface OnSelectListener {
        void onSelect(int color);
    }

    private final WheelType wheelType;
    private final int density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = new float[3];
    private float alpha;
    private int color;
    private OnSelectListener selectListener;

    public ColorPickerShape(Context context, WheelType wheelType, int density) {
        super(context);
        this.wheelType = wheelType;
        this.density = density;
    }

    /**
     * The colour is kept exactly as given until the user changes something.
     */
    public void setColor(int color) {
        this.color = color;
        Color.colorToHSV(color, hsv);
        alpha = ColorUtils.getAlphaFraction(color);
        invalidate();
    }

    public int getColor() {
        return color;
    }

    /**
     * @param brightness 0.0 to 1.0
     */
    public void setBrightness(float brightness) {
        hsv[2] = brightness;
        color = ColorUtils.withAlpha(alpha, Color.HSVToColor(hsv));
        invalidate();
    }

    /**
     * @param alpha 0.0 to 1.0
     */
    public void setColorAlpha(float alpha) {
        this.alpha = alpha;
        color = ColorUtils.withAlpha(alpha, color);
    }

    public void setOnSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = resolveSize((int) (240 * getResources().getDisplayMetrics().density),
                widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    /**
     * Distance between rings; dots are a little smaller, so neighbours do not touch.
     */
    private float ringStep() {
        return Math.min(getWidth(), getHeight()) / 2f / (density - 0.5f);
    }

    /**
     * Dots on ring i: one in the centre, then as many as fit round the ring one step apart.
     */
    private int dotCount(int ring) {
        return ring == 0 ? 1 : (int) (2 * Math.PI * ring);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float step = ringStep();
        float dotRadius = step * 0.4f;
        float[] dot = new float[3];
        dot[2] = hsv[2];
        paint.setStyle(Paint.Style.FILL);
        for (int ring = 0; ring < density; ring++) {
            int count = dotCount(ring);
            dot[1] = ring / (density - 1f);
            for (int i = 0; i < count; i++) {
                dot[0] = 360f * i / count;
                double angle = Math.toRadians(dot[0]);
                paint.setColor(Color.HSVToColor(dot));
                if (wheelType == WheelType.CIRCLE) {
                    canvas.drawCircle(cx + (float) (ring * step * Math.cos(angle)),
                            cy + (float) (ring * step * Math.sin(angle)), dotRadius, paint);
                }
            }
        }
        // The selection is ringed in a colour that stands out from the dots' brightness.
        double angle = Math.toRadians(hsv[0]);
        float r = hsv[1] * (density - 1) * step;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dotRadius / 3f);
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)),
                dotRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        int ring = Math.min(Math.round((float) Math.hypot(dx, dy) / ringStep()), density - 1);
        int count = dotCount(ring);
        float angle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        hsv[0] = 360f * (Math.round(angle * count / 360f) % count) / count;
        hsv[1] = ring / (density - 1f);
        color = ColorUtils.withAlpha(alpha, Color.HSVToColor(hsv));
        invalidate();
        if (event.getActionMasked() == MotionEvent.ACTION_UP && selectListener != null) {
            selectListener.onSelect(getColor());
        }
        return true;
    }
}
