/*
 * Drives MainActivity under Robolectric with native graphics. Each test starts the editor through
 * open, either with a generated one-colour PNG in both picture extras or with none. It then acts
 * only through clicks, synthetic MotionEvents and the latest dialog, and checks view properties
 * afterwards. The static helpers keep no state of their own, and click, press and touch run the
 * main looper after acting, so the next assertion sees work the activity posted. Gestures are raw
 * pointer events, so translation, scale and rotation come from the view's own touch handling, not
 * from setters called by the test.
 */
package com.hd.fashion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.snapTextView.SnapTextView;
import com.hd.fashion.color.ColorPickerShape;
import com.hd.fashion.crop.CropFragment;
import com.hd.fashion.entity.TextEntityView;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The editor's main photo, text, snap text, canvas size and add photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Opaque pure green in ARGB form; the loaded photo's centre pixel must come back as exactly
     * this value.
     */
    static final int GREEN = 0xFF00FF00;
    /**
     * Recreated in setUp before every test, under the same cache file name each time.
     */
    private File photo;
    /**
     * Set by each test through open; the helpers that need an activity take it as an argument, so
     * they stay static.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission in Constants.PERMISSIONS on the shadow application before any
        // activity starts, so permission checks in the editor see them as already allowed.
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        photo = png(app, "photo.png", GREEN);
    }

    // ---- helpers, also used by MainActivityPickersTest ----

    /** A 40x30 PNG of one colour in the app's cache folder. */
    static File png(Context context, String name, int color) throws Exception {
        // Written under getCacheDir, so a second call with the same name replaces the earlier
        // file.
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so every pixel decodes back to the
            // given colour.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the editor as SplashActivity does: with the picture in both extras, or with none. */
    static MainActivity open(File picture) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null picture leaves both extras absent, which is how the placeholder and system-picker
        // test starts the editor.
        if (picture != null) {
            intent.putExtra("image_path", picture.getPath()).putExtra("crop_path", picture.getPath());
        }
        // setup runs create, start, post-create, resume and visible, so the window is attached
        // before idle runs whatever the activity posted while starting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        if (picture != null) {
            // The photo loads on the image loader's thread; its touch handler exists only after.
            ImageView photo = activity.findViewById(R.id.img_main_fg);
            // The wait's result is not asserted here; tests that depend on the photo check its
            // drawable themselves.
            TestSupport.idleUntil(() -> photo.getDrawable() != null);
        }
        return activity;
    }

    /**
     * Runs the tasks queued on the paused main looper that are due now; delayed tasks stay queued
     * because the clock does not move.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click and any work its listeners post finish before the caller asserts.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Casts the most recent dialog Robolectric saw shown, so it throws ClassCastException if that
     * dialog is not an appcompat AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Takes a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE, and
     * looks the button up in the latest dialog.
     */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types into the open text dialog and presses OK; returns what the dialog was prefilled with. */
    static String enterText(String text) {
        // Looked up inside the latest dialog, so a text dialog must be the one most recently
        // shown.
        EditText edit = dialog().findViewById(R.id.edt_comment);
        String before = edit.getText().toString();
        edit.setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
        return before;
    }

    /** In the open colour picker: full brightness, touch the wheel's right edge (red), OK. */
    static int pickColor() {
        // The picker's views are found by type in the dialog's whole window, not by id.
        View root = dialog().getWindow().getDecorView();
        ColorPickerShape wheel = find(root, ColorPickerShape.class);
        // Set before the touch so the colour read afterwards already reflects it.
        find(root, SeekBar.class).setProgress(100);
        // Only an ACTION_UP is sent; one pixel inside the right edge at half height keeps the
        // point on the wheel.
        touch(wheel, MotionEvent.ACTION_UP, wheel.getWidth() - 1, wheel.getHeight() / 2f);
        // Read before OK is pressed, because pressing dismisses the dialog that holds the wheel.
        int color = wheel.getColor();
        press(DialogInterface.BUTTON_POSITIVE);
        return color;
    }

    /**
     * Depth-first, parent before children: returns the root itself if it matches, otherwise the
     * first matching descendant in that order, or null when none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sends a touch event with one pointer per (x, y) pair. */
    static void touch(View view, int action, float... xy) {
        // An odd trailing value has no partner and is dropped by the integer division; five values
        // give two pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pair order, so the second pair is pointer 1 in every event of
            // a gesture.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both 0, with unit precision and no meta, button, device,
        // edge, source or flag bits; dispatchTouchEvent delivers it as the view would receive real
        // input.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /**
     * One pointer: down at (10, 10), a move on the same spot, a move by (dx, dy), then up; for
     * drag(view, 20, 30) the last two events are at (30, 40), and the tests expect a translation
     * of exactly 20 and 30.
     */
    static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
        touch(view, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    /** Two fingers 100 apart along x end 200 apart along y: twice the size, turned 90 degrees. */
    static void pinchAndTurn(View view) {
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP below
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 200, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
        // The second finger goes from (200, 100) to (100, 300); the vector from the first finger
        // changes from (100, 0) to (0, 200), so its length goes from 100 to 200 and its angle from
        // 0 to 90 degrees.
        touch(view, MotionEvent.ACTION_MOVE, 100, 100, 100, 300);
        touch(view, MotionEvent.ACTION_POINTER_UP | second, 100, 100, 100, 300);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    /**
     * Relies on the new entity being the last child of stickerContainer once the OK press in
     * enterText has run.
     */
    private TextEntityView addText(String text) {
        click(activity, R.id.img_add_text);
        enterText(text);
        idle();
        return (TextEntityView) activity.stickerContainer.getChildAt(activity.stickerContainer.getChildCount() - 1);
    }

    private void select(View entity) {
        // Down and up at the same point inside the entity, with no move between them; the tests
        // then expect that entity to be the current one.
        touch(entity, MotionEvent.ACTION_DOWN, 1, 1);
        touch(entity, MotionEvent.ACTION_UP, 1, 1);
    }

    private float[] transform(View view) {
        // Order is translationX, translationY, scaleX, rotation; the tests compare index 0 with
        // later values.
        return new float[]{view.getTranslationX(), view.getTranslationY(), view.getScaleX(), view.getRotation()};
    }

    // ---- main photo ----

    @Test
    public void mainPhotoFromExtrasDragsPinchesAndTurnsUnderTheLocks() {
        activity = open(photo);
        ImageView photoView = activity.findViewById(R.id.img_main_fg);
        Bitmap shown = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
        // Width 40 and the centre pixel (20, 15) of the 40x30 file show that the shown bitmap is
        // the generated picture.
        assertEquals(40, shown.getWidth());
        assertEquals(GREEN, shown.getPixel(20, 15));

        drag(photoView, 20, 30);
        assertEquals(20f, photoView.getTranslationX(), 0.01f);
        assertEquals(30f, photoView.getTranslationY(), 0.01f);
        pinchAndTurn(photoView);
        assertEquals(2f, photoView.getScaleX(), 0.01f);
        // Scale 2 and 90 degrees follow from the finger vector doubling and turning a quarter, as
        // traced in pinchAndTurn.
        assertEquals(90f, photoView.getRotation(), 0.01f);

        // The zoom lock stops scaling and moving; turning goes on.
        click(activity, R.id.img_zoom_lock);
        float[] before = transform(photoView);
        pinchAndTurn(photoView);
        assertEquals(before[0], photoView.getTranslationX(), 0.01f);
        assertEquals(2f, photoView.getScaleX(), 0.01f);
        // Rotation adds up across gestures: 90 from the first pinch plus 90 now gives 180, while
        // scale stays at 2.
        assertEquals(180f, photoView.getRotation(), 0.01f);
        // The rotate lock stops turning as well.
        click(activity, R.id.img_rotate_lock);
        pinchAndTurn(photoView);
        assertEquals(180f, photoView.getRotation(), 0.01f);
    }

    /** Unlocking zoom leaves moving off; only unlocking rotation turns it back on. */
    @Test
    public void mainPhotoMovesAgainOnlyAfterRotateUnlock() {
        activity = open(photo);
        ImageView photoView = activity.findViewById(R.id.img_main_fg);
        click(activity, R.id.img_zoom_lock);
        // Two clicks turn the zoom lock on and then off again.
        click(activity, R.id.img_zoom_lock);
        drag(photoView, 20, 30);
        // Translation stays at 0 even though zoom is unlocked, while the pinch below still scales
        // to 2.
        assertEquals(0f, photoView.getTranslationX(), 0.01f);
        pinchAndTurn(photoView);
        assertEquals(2f, photoView.getScaleX(), 0.01f);

        click(activity, R.id.img_rotate_lock);
        click(activity, R.id.img_rotate_lock);
        float x = photoView.getTranslationX();
        drag(photoView, 20, 30);
        // Compared with the value before this drag rather than with 0, because the earlier pinch
        // may have moved the view.
        assertNotEquals(x, photoView.getTranslationX(), 0.01f);
    }

    // ---- text ----

    @Test
    public void textIsAddedAndStyledFromItsPanel() throws Exception {
        TestSupport.storeAppData();
        activity = open(photo);
        TextEntityView hello = addText("Hello");
        TextEntityView world = addText("World");
        assertEquals("Hello", hello.getText().toString());
        // 20 is the stored size a new text starts with.
        assertEquals(20, hello.getFontSize());
        assertEquals(activity.fontManager.getDefaultFontName(), hello.getFontTypeface());
        assertEquals(activity.getColor(R.color.title_color), hello.getCurrentTextColor());
        // Adding text leaves the panel hidden; only selecting an entity opens it, as the next
        // lines check.
        assertEquals(View.GONE, activity.textEditPanel.getVisibility());

        select(hello);
        assertSame(hello, activity.currentView);
        assertEquals(View.VISIBLE, activity.textEditPanel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_edit_sticker).getVisibility());

        click(activity, R.id.text_entity_font_size_increase);
        // One press raises the stored size by 2, from 20 to 22.
        assertEquals(22, hello.getFontSize());

        click(activity, R.id.text_entity_color_change);
        int color = pickColor();
        assertEquals(color, hello.getFontColor());
        Shader colorShader = hello.getPaint().getShader();
        // The picked colour is applied as a BitmapShader on the paint; that shader is kept so the
        // test can tell when a texture later replaces it.
        assertTrue(colorShader instanceof BitmapShader);

        click(activity, R.id.text_entity_font_change);
        String font = activity.fontManager.getFontNames().get(1);
        // Clicks row 1 with id 1 directly on the ListView, so getFontNames must hold at least two
        // names.
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(font, hello.getFontTypeface());
        assertSame(activity.fontManager.getTypeface(font), hello.getTypeface());

        // Left while it looks up its stored textures, the picker does not go on to the server.
        PausedExecutorService tasks = new PausedExecutorService();
        // With a paused executor the picker's AsyncTask stays queued, so the back press arrives
        // while it is still pending; runAll then finishes it after the picker has been left.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        click(activity, R.id.text_entity_font_texture);
        assertTrue(TestSupport.idleUntil(tasks::hasQueuedTasks));
        activity.onBackPressed();
        idle();
        tasks.runAll();
        idle();
        // Null restores the normal AsyncTask executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // The texture picker lists the first texture category from the server; a pick shades the text.
        click(activity, R.id.text_entity_font_texture);
        RecyclerView textures = activity.findViewById(R.id.list_texture);
        // Two rows are expected from the first texture category the server returns.
        assertTrue(TestSupport.idleUntil(() -> textures.getChildCount() == 2));
        textures.getChildAt(0).performClick();
        assertTrue(TestSupport.idleUntil(() -> hello.getPaint().getShader() != colorShader));
        // Picking a texture also closes the picker, which leaves the back stack empty.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        click(activity, R.id.text_entity_bring_front);
        // Bring-to-front moves hello to the last index, the top of the drawing order, which moves
        // world down to 0.
        assertEquals(1, activity.stickerContainer.indexOfChild(hello));
        assertEquals(0, activity.stickerContainer.indexOfChild(world));

        SeekBar opacity = activity.opacitySeekBar;
        // A tap at the horizontal middle sets the progress somewhere inside the range; only the
        // bounds are asserted, because the exact value depends on the bar's padding.
        touch(opacity, MotionEvent.ACTION_DOWN, opacity.getWidth() / 2f, 1);
        touch(opacity, MotionEvent.ACTION_UP, opacity.getWidth() / 2f, 1);
        int alpha = opacity.getProgress();
        assertTrue(alpha > 0 && alpha < 255);
        assertEquals(alpha, hello.getLayerAlpha());
        // View alpha is the progress scaled to 0..1, so 127 would give about 0.498; the unselected
        // text keeps 1.
        assertEquals(alpha / 255f, hello.getAlpha(), 0.001f);
        assertEquals(1f, world.getAlpha(), 0.001f);
    }

    @Test
    public void textPanelEditsHidesLocksAndDeletes() {
        activity = open(photo);
        TextEntityView text = addText("Hello");
        TextEntityView other = addText("Other");
        select(text);
        click(activity, R.id.text_entity_edit);
        // enterText returns the prefill, so the edit dialog opens with the entity's current text.
        assertEquals("Hello", enterText("Hi"));
        assertEquals("Hi", text.getText().toString());

        click(activity, R.id.img_sticker_visible);
        assertEquals(View.GONE, activity.textEditPanel.getVisibility());
        // Hiding closes the panel and clears the entity's own visibility flag.
        assertEquals(View.GONE, text.getViewVisibility());
        select(text);
        // Selecting a hidden entity does not bring the panel back.
        assertEquals(View.GONE, activity.textEditPanel.getVisibility());
        click(activity, R.id.img_sticker_visible);
        // The same button shows the entity again and reopens the panel.
        assertEquals(View.VISIBLE, activity.textEditPanel.getVisibility());

        // Locked zoom also stops moving once the text is selected again; locked rotation stops turning.
        click(activity, R.id.img_sticker_zoom_lock);
        click(activity, R.id.img_sticker_rotate_lock);
        assertFalse(text.getScaleEnabled());
        assertFalse(text.getRotateEnabled());
        select(text);
        float[] before = transform(text);
        drag(text, 20, 30);
        pinchAndTurn(text);
        assertEquals(before[0], text.getTranslationX(), 0.01f);
        // Scale 1 and rotation 0 are a new entity's untouched values.
        assertEquals(1f, text.getScaleX(), 0.01f);
        assertEquals(0f, text.getRotation(), 0.01f);
        // The other text keeps its own locks.
        drag(other, 20, 30);
        // The other entity still moves by the full 20.
        assertEquals(20f, other.getTranslationX(), 0.01f);
        select(text);
        click(activity, R.id.img_sticker_zoom_lock);
        // Selected again after unlocking, and only then does moving work again.
        select(text);
        drag(text, 20, 30);
        // Moves on by 20 from where the lock held it.
        assertEquals(before[0] + 20, text.getTranslationX(), 0.01f);

        click(activity, R.id.img_sticker_delete);
        // Cancel keeps both entities.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, activity.stickerContainer.getChildCount());
        click(activity, R.id.img_sticker_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, activity.stickerContainer.indexOfChild(text));
        assertEquals(1, activity.stickerContainer.getChildCount());
        // Deleting the current entity also hides the sticker edit bar.
        assertEquals(View.GONE, activity.findViewById(R.id.lay_edit_sticker).getVisibility());
    }

    /** The size buttons step the stored size by 2 and apply it in dip (2 px a dip at xhdpi). */
    @Test
    @Config(qualifiers = "xhdpi")
    public void textSizeStepsByTwoInDip() {
        activity = open(photo);
        TextEntityView text = addText("Hello");
        // At xhdpi a dip is 2 px, so the default size of 20 becomes 40 px.
        assertEquals(40f, text.getTextSize(), 0.01f);
        select(text);
        click(activity, R.id.text_entity_font_size_decrease);
        click(activity, R.id.text_entity_font_size_decrease);
        assertEquals(16, text.getFontSize());
        // Two decreases take the size from 20 to 18 to 16, which is 32 px.
        assertEquals(32f, text.getTextSize(), 0.01f);
        click(activity, R.id.text_entity_font_size_increase);
        // One increase brings the size back to 18, which is 36 px.
        assertEquals(36f, text.getTextSize(), 0.01f);

        click(activity, R.id.img_main_photo_snap_text);
        enterText("Snap");
        SnapTextView snap = activity.findViewById(R.id.drag_snap_txt_view);
        // After enterText the snap text is current, so this press goes to it: its 20 becomes 22,
        // or 44 px, while the text entity keeps 18.
        click(activity, R.id.text_entity_font_size_increase);
        assertEquals(22, snap.getFontSize());
        assertEquals(44f, snap.getSnapTextSize(), 0.01f);
        assertEquals(18, text.getFontSize());
    }

    // ---- snap text ----

    @Test
    public void snapTextIsAddedEditedColouredAndDeleted() {
        activity = open(photo);
        SnapTextView snap = activity.findViewById(R.id.drag_snap_txt_view);
        // The snap view is part of the layout from the start, but it stays hidden until text is
        // entered.
        assertEquals(View.INVISIBLE, snap.getVisibility());
        click(activity, R.id.img_main_photo_snap_text);
        // An empty prefill shows that the dialog opens blank when no snap text exists yet.
        assertEquals("", enterText("Caption"));
        assertEquals(View.VISIBLE, snap.getVisibility());
        assertEquals("Caption", snap.getSnapText());
        // Entering text selects the snap view and opens the same text panel that text entities
        // use.
        assertSame(snap, activity.currentView);
        assertEquals(View.VISIBLE, activity.textEditPanel.getVisibility());

        click(activity, R.id.text_entity_edit);
        assertEquals("Caption", enterText("New caption"));
        assertEquals("New caption", snap.getSnapText());

        // For snap text the bring-to-front button picks the band's background colour.
        int before = snap.getSnapTextBackgroundColor();
        click(activity, R.id.text_entity_bring_front);
        int color = pickColor();
        // The picked colour must differ from the starting one, so the next assertion cannot pass
        // by chance.
        assertNotEquals(before, color);
        assertEquals(color, snap.getSnapTextBackgroundColor());

        click(activity, R.id.img_sticker_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting resets the text, the visibility and the background colour to their starting
        // values; the view itself stays in the layout.
        assertEquals("", snap.getSnapText());
        assertEquals(View.INVISIBLE, snap.getVisibility());
        assertEquals(before, snap.getSnapTextBackgroundColor());
    }

    // ---- canvas size ----

    /**
     * Each choice resizes the frame and both pictures from the size before any resize, truncating
     * (9/16 of 418 is 235): odd choices from 3 narrow it, even ones from 2 shorten it, 1 is square.
     */
    @Test
    public void canvasSizeChoicesResizeTheFrameFromItsFirstSize() {
        activity = open(photo);
        FrameLayout frame = activity.findViewById(R.id.frameMainLayout);
        // The sizes below are all derived from this first laid-out size, which must be taller than
        // it is wide.
        int w = frame.getWidth();
        int h = frame.getHeight();
        assertTrue(w > 0 && h > w);
        // Indexed by list choice, each pair is width then height, cast after the float
        // multiplication so the fraction is dropped; with a width of 418, choice 7 gives (int)
        // 261.25 = 261.
        int[][] sizes = {{w, h}, {w, w}, {w, (int) (h * .75f)}, {(int) (w * .75f), h}, {w, (int) (h * .8f)},
                {(int) (w * .8f), h}, {w, (int) (h * .625f)}, {(int) (w * .625f), h}, {w, (int) (h * .5625f)},
                {(int) (w * .5625f), h}};
        // Choices run from last to first, so each one starts from an already resized frame while
        // the expected values still use the first size; choice 0, tried last, must restore it.
        for (int which = sizes.length - 1; which >= 0; which--) {
            click(activity, R.id.img_add_canvas_size);
            dialog().getListView().performItemClick(null, which, which);
            idle();
            // Both picture views must get the same layout size as the frame.
            for (int id : new int[]{R.id.frameMainLayout, R.id.img_main_fg, R.id.img_main_bg}) {
                ViewGroup.LayoutParams params = activity.findViewById(id).getLayoutParams();
                assertEquals("choice " + which, sizes[which][0], params.width);
                assertEquals("choice " + which, sizes[which][1], params.height);
            }
        }
    }

    // ---- add photo (and the preview placeholder of the main photo) ----

    @Test
    public void withoutGalleryDataTheSystemPickerIsAskedAndThePickGoesToCrop() {
        // With no extras the editor shows a placeholder and asks the system picker straight away.
        activity = open(null);
        ImageView photoView = activity.findViewById(R.id.img_main_fg);
        // The placeholder is recognised by the colour of its pixel (1, 1).
        assertEquals(0xFFE0E0E0, ((BitmapDrawable) photoView.getDrawable()).getBitmap().getPixel(1, 1));
        // The picker request was started during setup; getNextStartedActivityForResult consumes
        // it, so the next call returns the following request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A result with nothing usable shows the no-image message.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        idle();
        // The message is read from the latest toast Robolectric recorded after the result with no
        // data.
        assertEquals(activity.getString(R.string.msg_no_images_found), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.img_add_photo);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This result carries a file Uri for the generated photo.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        Fragment crop = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(crop instanceof CropFragment);
        // The crop fragment gets the picked file's path under the same key the editor's start
        // intent uses.
        assertEquals(photo.getPath(), crop.getArguments().getString("image_path"));
        // The container that holds the crop fragment becomes visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
    }

    @Test
    public void withGalleryDataTheDefaultGalleryOffersPickTileAndServerPictures() throws Exception {
        TestSupport.storeAppData();
        activity = open(photo);
        ImageView photoView = activity.findViewById(R.id.img_main_fg);
        // Kept so the test can tell when the gallery pick replaces the shown bitmap.
        Bitmap first = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
        click(activity, R.id.img_add_photo);
        RecyclerView grid = activity.findViewById(R.id.list_default_gallery);
        // Four tiles, with the pick tile at position 0.
        assertTrue(TestSupport.idleUntil(() -> grid.getChildCount() == 4));
        // Each tile carries its image source as its tag: a drawable scheme with the resource id
        // for the pick tile, and a server address for the pictures.
        assertEquals("drawable://" + R.drawable.ic_gallery_pick, grid.getChildAt(0).getTag());
        assertEquals("http://127.0.0.1:8765/gallery/gallery_1.png", grid.getChildAt(1).getTag());

        grid.getChildAt(1).performClick();
        assertTrue(TestSupport.idleUntil(() -> ((BitmapDrawable) photoView.getDrawable()).getBitmap() != first));
        // The new bitmap must have the server picture's colour, and the gallery must have left the
        // back stack.
        assertEquals(0xFFF2D5A9, ((BitmapDrawable) photoView.getDrawable()).getBitmap().getPixel(1, 1));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The pick tile hands over to the system picker.
        click(activity, R.id.img_add_photo);
        // Looked up again because the gallery reopens with new views.
        RecyclerView again = activity.findViewById(R.id.list_default_gallery);
        assertTrue(TestSupport.idleUntil(() -> again.getChildCount() == 4));
        again.getChildAt(0).performClick();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    }
}
