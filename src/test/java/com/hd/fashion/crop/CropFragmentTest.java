/*
 * Robolectric tests that start MainActivity on a generated PNG, open its crop screen from the
 * editor's button, and check the ratio buttons, the rotate buttons and what Done saves and shows.
 * Each test first calls openCrop. It writes the picture, or points at a file that does not exist,
 * and builds the activity with both path extras. It then waits through TestSupport.idleUntil until
 * the editor and then the crop view hold their bitmaps, because loading and saving finish on the
 * main looper after background work. Results are read from the CropImageView, from the files
 * directory and from the editor's foreground ImageView.
 */
package com.hd.fashion.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.fashion.MainActivity;
import com.hd.fashion.TestSupport;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.isseiaoki.simplecropview.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** The editor's crop screen. The picture is 120x80, its top half red, bottom half blue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Set by openCrop once the crop screen is in the layout; the tests read unsaved crops from it.
     */
    private CropImageView cropView;

    @Test
    public void doneSavesTheCropAsPngAndEditorShowsIt() throws IOException {
        openCrop(true);
        // The ratio is chosen before the turn, and the saved crop is still expected at 16:9 after
        // it.
        click(R.id.lay_crop_16_9);
        click(R.id.img_rotate_clockwise);
        click(R.id.img_crop_done);
        // Done ends by removing the crop fragment, so waiting for its tag to vanish means the save
        // has finished and posted back.
        assertTrue(TestSupport.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(CropFragment.getFragmentName()) == null));
        File saved = croppedFile();
        assertNotNull(saved);
        Bitmap png;
        try (FileInputStream in = new FileInputStream(saved)) {
            png = BitmapFactory.decodeStream(in);
        }
        // The 0.05 tolerance absorbs the whole-pixel rounding of the crop frame.
        assertEquals(16 / 9f, png.getWidth() / (float) png.getHeight(), 0.05f);
        // Turned clockwise, the red top is now on the right.
        assertEquals(Color.BLUE, png.getPixel(2, png.getHeight() / 2));
        // Width minus 3 and x 2 keep the samples inside the edges, away from any antialiased
        // border.
        assertEquals(Color.RED, png.getPixel(png.getWidth() - 3, png.getHeight() / 2));
        ImageView shown = activity.findViewById(R.id.img_main_fg);
        // The editor must show a bitmap of exactly the saved size; comparing "WxH" strings lets
        // idleUntil poll until the new image is posted.
        assertTrue(TestSupport.idleUntil(() -> shownSize(shown).equals(png.getWidth() + "x" + png.getHeight())));
    }

    @Test
    public void eachRatioMarksItselfAndShapesTheCrop() throws IOException {
        openCrop(true);
        // Each row is the ratio's button, its marker image, its label, then the expected width and
        // height; Free expects the picture's own 120:80, which is 1.5.
        int[][] ratios = {{R.id.lay_crop_11, R.id.img_crop_11, R.id.txt_crop_11, 1, 1},
                {R.id.lay_crop_4_3, R.id.img_crop_4_3, R.id.txt_crop_4_3, 4, 3},
                {R.id.lay_crop_3_4, R.id.img_crop_3_4, R.id.txt_crop_3_4, 3, 4},
                {R.id.lay_crop_16_9, R.id.img_crop_16_9, R.id.txt_crop_16_9, 16, 9},
                {R.id.lay_crop_9_16, R.id.img_crop_9_16, R.id.txt_crop_9_16, 9, 16},
                {R.id.lay_crop_free, R.id.img_crop_free, R.id.txt_crop_free, 120, 80}};
        int active = app.getColor(R.color.txt_crop_active);
        for (int[] ratio : ratios) {
            click(ratio[0]);
            // After a click, only the chosen ratio's marker is visible and only its label has the
            // active colour; every other row goes invisible and loses that colour.
            for (int[] other : ratios) {
                boolean chosen = other == ratio;
                assertEquals(chosen ? View.VISIBLE : View.INVISIBLE,
                        activity.findViewById(other[1]).getVisibility());
                assertEquals(chosen, ((TextView) activity.findViewById(other[2])).getCurrentTextColor() == active);
            }
            // getCroppedBitmap reads the frame as it stands, without saving anything.
            Bitmap crop = cropView.getCroppedBitmap();
            assertEquals(ratio[3] / (float) ratio[4], crop.getWidth() / (float) crop.getHeight(), 0.05f);
        }
        // Free is the whole picture.
        assertEquals(120, cropView.getCroppedBitmap().getWidth());
    }

    @Test
    public void rotateButtonsTurnEachWay() throws IOException {
        openCrop(true);
        // A counter-clockwise quarter turn makes the 120x80 picture 80x120 with the red top on the
        // left, so at height 60, x 2 is red and x 77 is blue.
        click(R.id.img_rotate_counter_clockwise);
        Bitmap crop = cropView.getCroppedBitmap();
        assertEquals(80, crop.getWidth());
        assertEquals(Color.RED, crop.getPixel(2, 60));
        assertEquals(Color.BLUE, crop.getPixel(77, 60));
        // Two clockwise turns from there give the opposite orientation, with red on the right.
        click(R.id.img_rotate_clockwise);
        click(R.id.img_rotate_clockwise);
        crop = cropView.getCroppedBitmap();
        assertEquals(Color.BLUE, crop.getPixel(2, 60));
        assertEquals(Color.RED, crop.getPixel(77, 60));
        // One more counter-clockwise turn restores the start: 120 wide, with red in row 2.
        click(R.id.img_rotate_counter_clockwise);
        crop = cropView.getCroppedBitmap();
        assertEquals(120, crop.getWidth());
        assertEquals(Color.RED, crop.getPixel(60, 2));
    }

    /** Without a picture there is no crop and no progress left up: the screen stays for another try. */
    @Test
    public void doneWithoutPictureKeepsTheScreen() throws IOException {
        // The gallery path does not exist, so nothing loads and no progress dialog may stay up.
        openCrop(false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(R.id.img_crop_done);
        // The save task has run once a later task on the same executor runs.
        AtomicBoolean saved = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> saved.set(true));
        // idleUntil keeps running the main looper, so whatever the save task posts back has also
        // run before the checks.
        assertTrue(TestSupport.idleUntil(saved::get));
        // The crop fragment is still found by its tag, and the editor's foreground is still empty.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CropFragment.getFragmentName()));
        assertEquals(null, ((ImageView) activity.findViewById(R.id.img_main_fg)).getDrawable());
    }

    /** Starts the editor on the picture (or a missing gallery file), then opens crop from its button. */
    private void openCrop(boolean withPicture) throws IOException {
        // Without a picture, the path names a file under external storage that is never written.
        File photo = withPicture ? new File(app.getFilesDir(), "photo.png")
                : new File(Environment.getExternalStorageDirectory(), "missing.png");
        if (withPicture) {
            Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            // Rows 40 to 79 are painted blue over the red fill, so the colours meet exactly at
            // half height.
            for (int y = 40; y < 80; y++) {
                for (int x = 0; x < 120; x++) {
                    bitmap.setPixel(x, y, Color.BLUE);
                }
            }
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Both extras name the same file.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("image_path", photo.getAbsolutePath())
                .putExtra("crop_path", photo.getAbsolutePath());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ImageView shown = activity.findViewById(R.id.img_main_fg);
        // Without a picture the condition holds at once, so there is no ten-second wait.
        TestSupport.idleUntil(() -> !withPicture || shown.getDrawable() instanceof BitmapDrawable);
        click(R.id.img_crop_photo);
        // The crop view is looked up inside the lambda because it exists only after the click;
        // with a picture, the wait also covers its bitmap load.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.crop_image_view) != null
                && (!withPicture || ((ImageView) activity.findViewById(R.id.crop_image_view)).getDrawable() != null));
        cropView = activity.findViewById(R.id.crop_image_view);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private File croppedFile() {
        // listFiles returns null if the directory cannot be listed, and its order is unspecified,
        // so this expects at most one cropped file and returns null when there is none.
        File[] files = app.getFilesDir().listFiles((dir, name) -> name.startsWith("cropped_") && name.endsWith(".png"));
        return files == null || files.length == 0 ? null : files[0];
    }

    private static String shownSize(ImageView view) {
        // Gives an empty string when the view holds no BitmapDrawable, so a size comparison fails
        // until the bitmap is posted.
        Bitmap b = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return b == null ? "" : b.getWidth() + "x" + b.getHeight();
    }
}
