package com.android.snapTextView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A caption band from the layout: one text line centred on a half-transparent background. The
 * band hosts its own TextView, and setTextAndAddView puts a fresh one in with the default look, so
 * a reset leaves nothing of the previous snap text. Layer alpha and visibility are only stored;
 * the caller applies the alpha and reads the visibility for its panel.
 */
public class SnapTextView extends FrameLayout {
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_BACKGROUND_COLOR = 0x80000000;
    private static final int DEFAULT_FONT_SIZE = 20;
    private TextView textView;
    private int snapTextColor;
    private int snapTextBackgroundColor;
    private int fontSize;
    private String fontTypeface;
    private int layerAlpha;
    private int viewVisibility;
    private SnapTextListener snapListener;

    public SnapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextAndAddView("");
        setOnClickListener(v -> {
            if (snapListener != null) {
                snapListener.onSnapTextClick(this);
            }
        });
        setOnLongClickListener(v -> {
            if (snapListener != null) {
                snapListener.onSnapTextLongClick(this);
            }
            return true;
        });
    }

    /**
     * Replaces the inner text view by a new one showing text, and puts every stored value back to
     * its default.
     */
    public void setTextAndAddView(String text) {
        removeAllViews();
        snapTextColor = DEFAULT_TEXT_COLOR;
        snapTextBackgroundColor = DEFAULT_BACKGROUND_COLOR;
        fontSize = DEFAULT_FONT_SIZE;
        fontTypeface = null;
        layerAlpha = 255;
        viewVisibility = View.VISIBLE;
        setAlpha(1f);
        setBackgroundColor(snapTextBackgroundColor);
        textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(snapTextColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        textView.setText(text);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public void setSnapListener(SnapTextListener snapListener) {
        this.snapListener = snapListener;
    }

    public String getSnapText() {
        return textView.getText().toString();
    }

    public void setSnapText(String text) {
        textView.setText(text);
    }

    public int getSnapTextColor() {
        return snapTextColor;
    }

    public void setSnapTextColor(int color) {
        snapTextColor = color;
        textView.setTextColor(color);
    }

    public int getSnapTextBackgroundColor() {
        return snapTextBackgroundColor;
    }

    public void setSnapTextBackgroundColor(int color) {
        snapTextBackgroundColor = color;
        setBackgroundColor(color);
    }

    /**
     * Stores the font name only; the Typeface built from it comes through the other overload.
     */
    public void setSnapTextTypeface(String fontName) {
        fontTypeface = fontName;
    }

    public void setSnapTextTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public String getFontTypeface() {
        return fontTypeface;
    }

    /**
     * The stored size in dip, which the size buttons step.
     */
    public int getFontSize() {
        return fontSize;
    }

    public void increaseFontSize(int step) {
        fontSize += step;
    }

    public void decreaseFontSize(int step) {
        fontSize -= step;
    }

    public void setSnapTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    /**
     * The text size in pixels.
     */
    public float getSnapTextSize() {
        return textView.getTextSize();
    }

    /**
     * Tiles the bitmap over the glyphs; it draws instead of the plain text colour.
     */
    public void setSnapTextBitmapShader(Bitmap bitmap) {
        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textView.getPaint().setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT));
        textView.invalidate();
    }

    /**
     * 0 to 255.
     */
    public int getLayerAlpha() {
        return layerAlpha;
    }

    public void setLayerAlpha(int layerAlpha) {
        this.layerAlpha = layerAlpha;
    }

    public int getViewVisibility() {
        return viewVisibility;
    }

    public void setViewVisibility(int viewVisibility) {
        this.viewVisibility = viewVisibility;
    }
}
