/*
 * Robolectric tests that open the editor on a generated PNG, switch to its erase screen and drive
 * the EraseImageView with single taps. They check the manual, restore, zoom and auto modes, the
 * undo and redo buttons, and the file that Apply saves. openEraser runs before each test and
 * leaves eraseView set to the second child of main_rel. touch sends a down and an up at one point,
 * and alpha reads the view's final bitmap. All coordinates are in the view's 320x320 space, so a
 * tap at (80, 260) puts the brush point at (80, 60).
 */
package com.hd.fashion.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.hd.fashion.MainActivity;
import com.hd.fashion.TestSupport;
import com.hd.fashion.eraser.EraseImageView;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The editor's erase screen. The picture, 100x100 shown at 320x320, is red (255) on the
 * left and a darker red (230) on the right. The brush point is 200 px above the finger, radius 30.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * The second child of main_rel, set by openEraser; the first child is the guide overlay.
     */
    private EraseImageView eraseView;

    @Before
    public void openEraser() throws IOException {
        File photo = new File(app.getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < 100; y++) {
            // Columns 50 to 99 get the darker red, so at the 3.2x display scale the two halves
            // meet at view x 160.
            for (int x = 50; x < 100; x++) {
                bitmap.setPixel(x, y, Color.rgb(230, 0, 0));
            }
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both extras name the same generated file.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("image_path", photo.getAbsolutePath())
                .putExtra("crop_path", photo.getAbsolutePath());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ImageView shown = activity.findViewById(R.id.img_main_fg);
        // The erase button is clicked only once the editor shows the loaded bitmap.
        TestSupport.idleUntil(() -> shown.getDrawable() instanceof BitmapDrawable);
        click(R.id.img_erase_photo);
        // The erase screen is ready once main_rel holds exactly two children: index 0 is the
        // overlay and index 1 is the EraseImageView.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.main_rel) != null
                && ((ViewGroup) activity.findViewById(R.id.main_rel)).getChildCount() == 2);
        eraseView = (EraseImageView) ((ViewGroup) activity.findViewById(R.id.main_rel)).getChildAt(1);
    }

    @Test
    public void applySavesTheErasedPngAndEditorShowsIt() throws IOException {
        click(R.id.lay_main_manual_erase);
        // The brush point lands at (80, 60).
        touch(80, 260);
        click(R.id.img_applay);
        // Apply ends by removing the eraser fragment, so its absence means the PNG has been
        // written.
        assertTrue(TestSupport.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(EraserFragment.getFragmentName()) == null));
        // The pattern allows only digits between the prefix and the extension; exactly one such
        // file must exist.
        File[] saved = app.getFilesDir().listFiles((dir, name) -> name.matches("erased_\\d+\\.png"));
        assertEquals(1, saved.length);
        Bitmap png;
        try (FileInputStream in = new FileInputStream(saved[0])) {
            png = BitmapFactory.decodeStream(in);
        }
        // The file is saved at the view's 320 size, not at the picture's 100.
        assertEquals(320, png.getWidth());
        // The brush point is transparent, while the finger's own point keeps its red.
        assertEquals(0, Color.alpha(png.getPixel(80, 60)));
        assertEquals(Color.RED, png.getPixel(80, 260));
        ImageView shown = activity.findViewById(R.id.img_main_fg);
        // The editor must end up showing a 320-wide bitmap with the same cleared point; polling
        // waits for it to be posted.
        assertTrue(TestSupport.idleUntil(() -> {
            Bitmap b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            return b.getWidth() == 320 && Color.alpha(b.getPixel(80, 60)) == 0;
        }));
    }

    @Test
    public void manualRestoreZoomAndAutoModes() {
        View offsetPanel = activity.findViewById(R.id.lay_offset_seek);
        View thresholdPanel = activity.findViewById(R.id.lay_threshold_seek);
        // Child 0 of main_rel is the guide overlay, which restore mode shows and zoom mode hides.
        View overlay = ((ViewGroup) activity.findViewById(R.id.main_rel)).getChildAt(0);
        // Manual clears a circle round the brush point, not round the finger.
        click(R.id.lay_main_manual_erase);
        assertEquals(View.VISIBLE, offsetPanel.getVisibility());
        assertEquals(View.GONE, thresholdPanel.getVisibility());
        touch(80, 260);
        assertEquals(0, alpha(80, 60));
        // The point (80, 100) is 40 px from the brush point, outside the radius of 30, so it stays
        // opaque.
        assertEquals(255, alpha(80, 100));
        assertEquals(255, alpha(80, 260));
        // Restore brings the picture back under the brush, over the green guide.
        click(R.id.lay_main_restore_eraser);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        touch(80, 260);
        // Under the restore brush, the erased point gets back the picture's pure red, not the
        // guide colour.
        assertEquals(Color.RED, eraseView.getFinalBitmap().getPixel(80, 60));
        // Zoom hands touches to the pan/zoom handler: nothing is erased.
        click(R.id.lay_main_zoom_eraser);
        assertEquals(View.GONE, offsetPanel.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        touch(80, 260);
        // The point was restored just before; staying opaque here shows that zoom erased nothing.
        assertEquals(255, alpha(80, 60));
        // Auto erases the area of like colour round the brush point; the bar's lowest step is
        // threshold 10, which stops at the darker half. The default, 30, takes both halves.
        click(R.id.lay_main_auto_erase);
        assertEquals(View.VISIBLE, thresholdPanel.getVisibility());
        assertEquals(View.GONE, offsetPanel.getVisibility());
        SeekBar threshold = activity.findViewById(R.id.seek_bar_threshold);
        // Progress 0 and 20 stand for thresholds 10 and 30, as the comment above states.
        assertEquals(20, threshold.getProgress());
        threshold.setProgress(0);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it as a finished
        // drag would.
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        touch(80, 260);
        // The halves differ by 25 in red, so with threshold 10 the fill keeps to the 255 half the
        // brush point is on (view x below 160).
        assertEquals(0, alpha(10, 10));
        assertEquals(255, alpha(300, 300));
        // Undo clears the auto erase, so the retry with threshold 30 starts from the whole
        // picture.
        eraseView.undo();
        threshold.setProgress(20);
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        touch(80, 260);
        // With threshold 30 the difference of 25 is within reach, so the darker half goes too.
        assertEquals(0, alpha(300, 300));
    }

    @Test
    public void undoAndRedoButtonsStepThroughStrokes() {
        View undo = activity.findViewById(R.id.lay_main_undo_eraser);
        View redo = activity.findViewById(R.id.lay_main_redo_eraser);
        // Undo starts disabled because no stroke has been made.
        assertFalse(undo.isEnabled());
        click(R.id.lay_main_manual_erase);
        touch(80, 260);
        // The brush points (80, 60) and (240, 60) are 160 apart, more than two radii, so each
        // stroke's circle can be checked on its own.
        touch(240, 260);
        // The buttons' enabled state is updated through the main looper, so the test waits for it.
        TestSupport.idleUntil(undo::isEnabled);
        assertFalse(redo.isEnabled());
        click(R.id.lay_main_undo_eraser);
        // Undo reverts only the latest stroke: (240, 60) comes back while (80, 60) stays erased.
        assertTrue(TestSupport.idleUntil(() -> alpha(240, 60) == 255 && redo.isEnabled()));
        assertEquals(0, alpha(80, 60));
        click(R.id.lay_main_redo_eraser);
        // Redo reapplies that stroke and, with nothing left to redo, disables itself.
        assertTrue(TestSupport.idleUntil(() -> alpha(240, 60) == 0 && !redo.isEnabled()));
        click(R.id.lay_main_undo_eraser);
        click(R.id.lay_main_undo_eraser);
        // Two undos return to the untouched picture, leaving nothing to undo.
        assertTrue(TestSupport.idleUntil(() -> alpha(80, 60) == 255 && !undo.isEnabled()));
        // A new stroke drops what could be redone.
        touch(160, 260);
        assertTrue(TestSupport.idleUntil(() -> !redo.isEnabled() && undo.isEnabled()));
        // The new stroke at brush point (160, 60) is 80 px from (240, 60), beyond the radius, so
        // that point stays opaque and the dropped redo is not reapplied.
        assertEquals(255, alpha(240, 60));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** A finger put down and lifted at (x, y) on the picture. */
    private void touch(float x, float y) {
        // The down and up happen at the same point with no move between them, at event times 0 and
        // 10 ms.
        eraseView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        eraseView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private int alpha(int x, int y) {
        // Reads the view-sized final bitmap, so x and y are view pixels.
        return Color.alpha(eraseView.getFinalBitmap().getPixel(x, y));
    }
}
