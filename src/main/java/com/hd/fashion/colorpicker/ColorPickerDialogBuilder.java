/*
 * Collects the dialog's settings through chained setters. build() then makes a new wheel, two seek
 * bars and a swatch and wires them together. The wheel holds the working colour: touches on it and
 * moves of either bar change it, and each change is shown on the swatch through showColor. The
 * setters must come before build(), which reads the fields once; a second build() makes a separate
 * set of views.
 */
package com.hd.fashion.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hd.fashion.color.ColorPickerShape;
import com.hd.fashion.color.ColorUtils;

/**
 * Builds the colour picker dialog: the wheel, a brightness bar, an alpha bar and a swatch that
 * shows the colour and its hex code. It opens on the initial colour. Both buttons close the
 * dialog; the positive one first reports the colour selected at that moment.
 */
public class ColorPickerDialogBuilder {

    /**
     * Told each time a touch on the wheel selects a colour.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * allColors holds the one selected colour.
     */
    public interface ColorPickerClickListener {
        void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
    }

    private final Context context;
    private int titleId;
    private int initialColor;
    private ColorPickerShape.WheelType wheelType = ColorPickerShape.WheelType.CIRCLE;
    /**
     * Stays 0 unless set; the wheel divides by density - 1 to place its rings, so at least 2 are
     * needed.
     */
    private int density;
    private OnColorSelectedListener colorSelectedListener;
    private int positiveTextId;
    private ColorPickerClickListener positiveListener;
    private int negativeTextId;
    private DialogInterface.OnClickListener negativeListener;

    /**
     * Instances come only from with(), which starts the chain.
     */
    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int titleId) {
        this.titleId = titleId;
        return this;
    }

    public ColorPickerDialogBuilder setInitialColor(int initialColor) {
        this.initialColor = initialColor;
        return this;
    }

    public ColorPickerDialogBuilder setWheelType(ColorPickerShape.WheelType wheelType) {
        this.wheelType = wheelType;
        return this;
    }

    /**
     * The number of rings on the wheel.
     */
    public ColorPickerDialogBuilder setDensity(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.colorSelectedListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int textId, ColorPickerClickListener listener) {
        this.positiveTextId = textId;
        this.positiveListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int textId,
                                                      DialogInterface.OnClickListener listener) {
        this.negativeTextId = textId;
        this.negativeListener = listener;
        return this;
    }

    public AlertDialog build() {
        // 16 dip in pixels, e.g. 32 on a screen of density 2; the swatch uses half of it above and
        // below.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The last view, the swatch, gets no padding below it.
        layout.setPadding(padding, padding, padding, 0);
        ColorPickerShape wheel = new ColorPickerShape(context, wheelType, density);
        wheel.setColor(initialColor);
        TextView swatch = new TextView(context);
        swatch.setGravity(Gravity.CENTER);
        swatch.setPadding(padding, padding / 2, padding, padding / 2);
        SeekBar brightnessBar = new SeekBar(context);
        brightnessBar.setMax(100);
        // Maps brightness 0.0 to 1.0 onto 0 to 100, e.g. 0.42 gives 42. It is set before the
        // listener is attached, so it does not change the wheel's colour.
        brightnessBar.setProgress(Math.round(ColorUtils.getBrightness(initialColor) * 100));
        SeekBar alphaBar = new SeekBar(context);
        alphaBar.setMax(255);
        // The alpha bar works in bytes, 0 to 255, like the colour's alpha channel.
        alphaBar.setProgress(ColorUtils.toAlphaByte(ColorUtils.getAlphaFraction(initialColor)));
        // The swatch shows the initial colour until the first change.
        showColor(swatch, wheel.getColor());
        wheel.setOnSelectListener(color -> {
            showColor(swatch, color);
            if (colorSelectedListener != null) {
                colorSelectedListener.onColorSelected(color);
            }
        });
        // One listener serves both bars and tells them apart by identity. It is attached after the
        // initial progress is set, so the wheel keeps the initial colour exactly until the user
        // moves a bar or touches the wheel.
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == brightnessBar) {
                    // E.g. progress 75 sets brightness 0.75 and redraws the dots at that
                    // brightness.
                    wheel.setBrightness(progress / 100f);
                } else {
                    // E.g. progress 128 gives an alpha of about 0.5; the wheel's dots are drawn
                    // without alpha, so only the swatch shows this change.
                    wheel.setColorAlpha(progress / 255f);
                }
                showColor(swatch, wheel.getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        brightnessBar.setOnSeekBarChangeListener(barListener);
        alphaBar.setOnSeekBarChangeListener(barListener);
        LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wheelParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(wheel, wheelParams);
        layout.addView(brightnessBar);
        layout.addView(alphaBar);
        layout.addView(swatch);
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(layout)
                .setPositiveButton(positiveTextId, (dialog, which) -> {
                    // Read at click time, so it includes the latest bar positions; the one-element
                    // array fills the allColors slot.
                    int color = wheel.getColor();
                    positiveListener.onClick(dialog, color, new Integer[]{color});
                })
                .setNegativeButton(negativeTextId, negativeListener)
                .create();
    }

    /**
     * The swatch shows the colour with its hex code, in black or white, whichever reads better
     * on the colour as it shows over the dialog's light background.
     */
    private static void showColor(TextView swatch, int color) {
        swatch.setBackgroundColor(color);
        swatch.setText(ColorUtils.toHexString(color, true));
        float alpha = ColorUtils.getAlphaFraction(color);
        // Luma of the colour blended over white by its alpha. Opaque red gives 0.299 × 255 ≈ 76
        // and white text; black at half alpha gives 127.5 and white text; a fully transparent
        // colour gives 255 and black text.
        float luma = (0.299f * Color.red(color) + 0.587f * Color.green(color)
                + 0.114f * Color.blue(color)) * alpha + 255 * (1 - alpha);
        swatch.setTextColor(luma > 150 ? 0xFF000000 : 0xFFFFFFFF);
    }
}
