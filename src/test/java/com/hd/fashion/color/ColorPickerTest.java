package com.hd.fashion.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hd.fashion.MainActivity;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** ColorUtils as the editor's colour picker (background colour button) uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerTest {
    private MainActivity activity;
    private AlertDialog dialog;
    private SeekBar brightness;
    private SeekBar alpha;
    private TextView swatch;
    private ColorPickerShape wheel;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openPicker();
    }

    /**
     * The picker opens on the editor's start colour 0x80FFA86F (bars: brightness 100 of 100, alpha
     * 128 of 255; swatch: its hex code), follows the bars, and opens next on the colour picked.
     */
    @Test
    public void pickerShowsAndKeepsTheColourThroughColorUtils() {
        assertEquals("#80FFA86F", swatch.getText().toString());
        assertEquals(100, brightness.getProgress());
        assertEquals(128, alpha.getProgress());
        brightness.setProgress(50);
        alpha.setProgress(255);
        float[] hsv = new float[3];
        Color.colorToHSV(0xFFFFA86F, hsv);
        hsv[2] = 0.5f;
        String picked = String.format("#%08X", Color.HSVToColor(hsv));
        assertEquals(picked, swatch.getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        openPicker();
        assertEquals(picked, swatch.getText().toString());
        assertEquals(50, brightness.getProgress());
        assertEquals(255, alpha.getProgress());
    }

    @Test
    public void wheelAndBarsKeepAlphaAndSwatchStaysReadable() {
        // The swatch's text is black on a light colour, white on a dark one.
        assertEquals(Color.BLACK, swatch.getCurrentTextColor());
        brightness.setProgress(20);
        assertEquals(Color.WHITE, swatch.getCurrentTextColor());
        // Touching the wheel: the centre is unsaturated (grey at the bar's brightness), the right
        // edge is full red; the alpha set on the bar is kept; the alpha bar changes only alpha.
        touchWheel(wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        assertEquals(0x80333333, wheel.getColor());
        assertEquals("#80333333", swatch.getText().toString());
        touchWheel(wheel.getWidth() - 1, wheel.getHeight() / 2f);
        assertEquals(0x80330000, wheel.getColor());
        alpha.setProgress(64);
        assertEquals(0x40330000, wheel.getColor());
        // Cancel keeps the background as it was.
        ImageView background = activity.findViewById(R.id.img_main_bg);
        Object before = background.getDrawable();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertSame(before, background.getDrawable());
    }

    private void openPicker() {
        activity.findViewById(R.id.img_add_bg_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<SeekBar> bars = new ArrayList<>();
        for (View v : views) {
            if (v instanceof SeekBar) bars.add((SeekBar) v);
            if (v instanceof ColorPickerShape) wheel = (ColorPickerShape) v;
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("#")) swatch = (TextView) v;
        }
        brightness = bars.get(0);
        alpha = bars.get(1);
    }

    /** The dialog hands a button click to its listener through the main looper. */
    private void click(int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touchWheel(float x, float y) {
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
