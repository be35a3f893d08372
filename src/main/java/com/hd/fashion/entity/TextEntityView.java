package com.hd.fashion.entity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.multitouch.MultiTouchCallback;
import com.android.multitouch.MultiTouchHandler;

/**
 * A text added over the picture. It keeps the values the edit panel works from (text, colour,
 * size in dip, font name, layer alpha, panel visibility and the touch locks); the caller applies
 * them to the TextView itself. The stored visibility only decides whether the text panel opens,
 * it does not hide the view.
 */
public class TextEntityView extends TextView {
    private String fontText;
    private int fontColor;
    private int fontSize;
    private String fontTypeface;
    private int layerAlpha = 255;
    private int viewVisibility = View.VISIBLE;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;
    private boolean translateEnabled = true;

    public TextEntityView(Context context) {
        super(context);
    }

    /**
     * The handler reads this entity's flags on every event, so lock changes made while it is
     * attached take effect at once.
     */
    public View.OnTouchListener createTouchListener(MultiTouchCallback callback) {
        return new MultiTouchHandler(callback) {
            @Override
            public boolean isScaleEnabled() {
                return scaleEnabled;
            }

            @Override
            public boolean isRotateEnabled() {
                return rotateEnabled;
            }

            @Override
            public boolean isTranslateEnabled() {
                return translateEnabled;
            }
        };
    }

    public String getFontText() {
        return fontText;
    }

    public void setFontText(String fontText) {
        this.fontText = fontText;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void increaseFontSize(int step) {
        fontSize += step;
    }

    public void decreaseFontSize(int step) {
        fontSize -= step;
    }

    public String getFontTypeface() {
        return fontTypeface;
    }

    public void setFontTypeface(String fontTypeface) {
        this.fontTypeface = fontTypeface;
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

    public boolean getScaleEnabled() {
        return scaleEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public boolean getRotateEnabled() {
        return rotateEnabled;
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public void setTranslateEnabled(boolean translateEnabled) {
        this.translateEnabled = translateEnabled;
    }
}
