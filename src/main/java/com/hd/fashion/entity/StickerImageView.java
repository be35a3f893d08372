package com.hd.fashion.entity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.android.multitouch.MultiTouchCallback;
import com.android.multitouch.MultiTouchHandler;

/**
 * A sticker or tattoo added over the picture. It keeps its tint colour, layer alpha, panel
 * visibility and touch locks; the caller applies colour and alpha to the view itself. The tint
 * starts at the same fallback colour the editor uses for initial colours. The stored visibility
 * only decides whether the image panel opens, it does not hide the view.
 */
public class StickerImageView extends ImageView {
    private int layerColor = -2130728849;
    private int layerAlpha = 255;
    private int viewVisibility = View.VISIBLE;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;
    private boolean translateEnabled = true;

    public StickerImageView(Context context) {
        super(context);
    }

    /**
     * The handler reads this sticker's flags on every event, so lock changes made while it is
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

    public int getLayerColor() {
        return layerColor;
    }

    public void setLayerColor(int layerColor) {
        this.layerColor = layerColor;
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
