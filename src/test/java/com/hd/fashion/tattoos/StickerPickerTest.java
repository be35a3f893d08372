/*
 * Runs the editor's tattoo and sticker pickers under Robolectric against the server that
 * TestSupport starts. Each test stores app data, or writes meta_data itself, then opens
 * MainActivity on a copied picture. It opens a picker and waits for the grid to show a given
 * number of cells, whose tags hold picture URLs. Picking a cell closes the picker and adds a
 * StickerImageView, which the panel test then edits. Other tests cover names stored through
 * CacheCleaner, failed and empty replies, taps faster than loads, and no network.
 */
package com.hd.fashion.tattoos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.hd.fashion.MainActivity;
import com.hd.fashion.TestSupport;
import com.hd.fashion.db.CacheCleaner;
import com.hd.fashion.entity.StickerImageView;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/** The tattoo and sticker pickers of the editor, and the sticker panel. */
@RunWith(RobolectricTestRunner.class)
public class StickerPickerTest {

    /**
     * Prefix of the picture URLs that grid cells carry as tags; tag checks compare against it.
     */
    private static final String BASE = "http://127.0.0.1:8765/";
    private Application app;
    private MainActivity editor;
    /**
     * The editor's sticker container: each pick appends one child, and the last child is drawn on
     * top, which the bring-to-front check relies on.
     */
    private ViewGroup stickers;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
    }

    private void openEditor() throws Exception {
        // One image serves as both the picture and its crop, copied from the server data into app
        // storage for the editor to open.
        File picture = new File(app.getFilesDir(), "photo.png");
        Files.copy(new File("stubs/server/data/stickers/11/sticker_1.png").toPath(), picture.toPath());
        Intent start = new Intent(app, MainActivity.class)
                .putExtra("image_path", picture.getAbsolutePath()).putExtra("crop_path", picture.getAbsolutePath());
        editor = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        stickers = editor.findViewById(R.id.main_sticker_view);
    }

    /** Opens a picker with its editor button and waits for its grid to show n pictures. */
    private RecyclerView openPicker(int button, int grid, int n) {
        editor.findViewById(button).performClick();
        // getChildCount counts the cells laid out, so the wait ends only once the grid has loaded
        // and shows exactly n; assertTrue fails if idleUntil returns false.
        assertTrue(TestSupport.idleUntil(() -> editor.findViewById(grid) != null
                && ((RecyclerView) editor.findViewById(grid)).getChildCount() == n));
        return editor.findViewById(grid);
    }

    /**
     * Gives null instead of throwing while the grid has fewer cells, so it can be polled inside
     * idleUntil while the cells change.
     */
    private static String tag(RecyclerView list, int i) {
        return list.getChildCount() > i ? (String) list.getChildAt(i).getTag() : null;
    }

    /** Picks a cell; the picker closes and the editor gets one more sticker. */
    private StickerImageView pick(RecyclerView grid, int i) {
        // The new sticker is appended, so it sits at the old count; an empty fragment container
        // shows that the picker closed, and a drawable shows that the image loaded.
        int before = stickers.getChildCount();
        grid.getChildAt(i).performClick();
        assertTrue(TestSupport.idleUntil(() -> stickers.getChildCount() == before + 1));
        assertNull(editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        StickerImageView sticker = (StickerImageView) stickers.getChildAt(before);
        assertNotNull(sticker.getDrawable());
        return sticker;
    }

    private void touch(View v) {
        tap(v, 1, 1);
    }

    /**
     * A down and an up at the same time and point, in v's own coordinates, with no move between
     * them.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap through the window at the middle of the editor's view id, as a finger gives it. */
    private void tapThroughWindow(int id) {
        View target = editor.findViewById(id);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        tap(editor.getWindow().getDecorView(), at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        // The always-true condition makes this a settle step after the action rather than a wait
        // for some state.
        TestSupport.idleUntil(() -> true);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        TestSupport.idleUntil(() -> true);
    }

    /**
     * The latest dialog must be an androidx AlertDialog; any other kind fails the cast.
     */
    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> true);
    }

    @Test
    public void tattooPickerShowsServerNamesPerCategoryAndPickAddsASticker() throws Exception {
        TestSupport.storeAppData();
        openEditor();
        RecyclerView grid = openPicker(R.id.img_add_tattoo, R.id.list_tattoos, 2);
        RecyclerView categories = editor.findViewById(R.id.list_tattoos_category);
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertEquals("Letters", ((TextView) categories.getChildAt(1).findViewById(R.id.txt_category_name)).getText());
        assertEquals(BASE + "tattoos/21/tattoo_1.png", tag(grid, 0));
        // Opening the category also stored both of its names under 21.
        assertEquals(2, new CacheCleaner(app).getTattoos("21").size());

        categories.getChildAt(1).performClick();
        // The wait ends when cell 1 carries category 22's second tattoo, so the grid has switched
        // to that category.
        assertTrue(TestSupport.idleUntil(() -> (BASE + "tattoos/22/tattoo_2.png").equals(tag(grid, 1))));
        // While the picker is shown, a tap on its empty bar does not reach the editor's Text button.
        Dialog before = ShadowDialog.getLatestDialog();
        tapThroughWindow(R.id.img_add_text);
        // The latest dialog is still the same object, or still none, so the tap opened nothing.
        assertSame(before, ShadowDialog.getLatestDialog());
        pick(grid, 1);

        // Once it closes, the editor is seen again and its Text button opens the text dialog.
        assertTrue(editor.findViewById(R.id.img_add_text).isShown());
        tapThroughWindow(R.id.img_add_text);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edt_comment));
    }

    @Test
    public void stickerPickerAndTheStickerPanel() throws Exception {
        TestSupport.storeAppData();
        openEditor();
        RecyclerView grid = openPicker(R.id.img_add_sticker, R.id.list_sticker, 2);
        assertEquals(BASE + "stickers/11/sticker_2.png", tag(grid, 1));
        StickerImageView first = pick(grid, 1);
        // The picker is reopened for each pick: first is cell 1 of the first opening, and second
        // is cell 0 of the next.
        StickerImageView second = pick(openPicker(R.id.img_add_sticker, R.id.list_sticker, 2), 0);

        // Touching a sticker selects it and shows its panels.
        touch(first);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lay_edit_sticker).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.main_motion_image_entity_edit_panel).getVisibility());

        click(R.id.image_entity_bring_front);
        // first was added before second, so becoming the last child puts it above second.
        assertSame(first, stickers.getChildAt(stickers.getChildCount() - 1));

        click(R.id.image_entity_color_change);
        // positive() confirms the colour dialog, and only the selected sticker gets a colour
        // filter.
        positive();
        assertNotNull(first.getColorFilter());
        assertNull(second.getColorFilter());
        click(R.id.image_entity_color_reset);
        assertNull(first.getColorFilter());
        assertEquals(-2130728849, first.getLayerColor());

        // Alpha follows the bar when the user moves it.
        SeekBar alpha = editor.findViewById(R.id.sb_alpha);
        assertEquals(255, alpha.getProgress());
        // A DPAD_LEFT press moves the bar down by its key step as a user change, which setProgress
        // would not report. The layer alpha then equals the progress, and the view alpha is
        // progress / 255, for example 0.8 at 204.
        alpha.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(alpha.getProgress() < 255);
        assertEquals(alpha.getProgress(), first.getLayerAlpha());
        assertEquals(alpha.getProgress() / 255f, first.getAlpha(), 0.001f);

        click(R.id.img_sticker_zoom_lock);
        click(R.id.img_sticker_rotate_lock);
        assertFalse(first.getScaleEnabled());
        assertFalse(first.getRotateEnabled());
        // The lock buttons toggle, so a second tap on the zoom lock enables scaling again.
        click(R.id.img_sticker_zoom_lock);
        assertTrue(first.getScaleEnabled());

        click(R.id.img_sticker_visible);
        assertEquals(View.GONE, first.getViewVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.main_motion_image_entity_edit_panel).getVisibility());

        click(R.id.img_sticker_delete);
        // Delete asks for confirmation; after positive() only first is gone and the sticker edit
        // bar is hidden.
        positive();
        assertEquals(-1, stickers.indexOfChild(first));
        assertTrue(stickers.indexOfChild(second) >= 0);
        assertEquals(View.GONE, editor.findViewById(R.id.lay_edit_sticker).getVisibility());
    }

    /** A category whose request fails shows and stores nothing; quick taps show the last one only. */
    @Test
    public void failedCategoryRequestsAndQuickTapsShowOnlyTheChosenCategory() throws Exception {
        TestSupport.storeAppData();
        openEditor();
        CacheCleaner store = new CacheCleaner(app);
        RecyclerView grid = openPicker(R.id.img_add_tattoo, R.id.list_tattoos, 2);
        RecyclerView categories = editor.findViewById(R.id.list_tattoos_category);
        // The tap runs while the server fails, and neither the grid nor the store gains anything
        // for category 22.
        TestSupport.whileServerFails(() -> categories.getChildAt(1).performClick());
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(0, store.getTattoos("22").size());

        // One stored name for 22 tells the two categories apart, since a grid of 2 can only be
        // category 21's.
        store.addTattoo("22", BASE + "tattoos/22/tattoo_1.png");
        PausedExecutorService tasks = new PausedExecutorService();
        // The paused executor holds each AsyncTask's background work, so both taps are queued
        // before either load runs, until runAll.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        categories.getChildAt(1).performClick();
        categories.getChildAt(0).performClick();
        tasks.runAll();
        TestSupport.idleUntil(() -> true);
        // Two items means the later tap, on category 21, decides what the grid shows.
        assertEquals(2, grid.getAdapter().getItemCount());
        // Restores the default executor so the sticker picker's loads run without pausing.
        ShadowPausedAsyncTask.overrideExecutor(null);
        editor.onBackPressed();
        TestSupport.idleUntil(() -> true);

        RecyclerView stickerGrid = openPicker(R.id.img_add_sticker, R.id.list_sticker, 2);
        RecyclerView stickerCategories = editor.findViewById(R.id.list_sticker_category);
        // The same failure check for the sticker picker's second category, 12, whose names are
        // read through loadNames.
        TestSupport.whileServerFails(() -> stickerCategories.getChildAt(1).performClick());
        assertEquals(0, stickerGrid.getAdapter().getItemCount());
        assertEquals(0, store.loadNames("12").size());
    }

    @Test
    public void storedNamesFirstEmptyReplyAndOffline() throws Exception {
        AppUtils.putString(app, "meta_data", "{\"tattoos_categoryDatas\":[{\"category_id\":\"21\",\"category_name\":\"Tribal\","
                + "\"dir_path\":\"tattoos/\"}],\"stickers_categoryDatas\":[{\"category_id\":\"99\",\"category_name\":\"None\","
                + "\"dir_path\":\"stickers/\"}]}");
        // The stored name for 21 points at a file of category 22, so seeing it in the grid shows
        // it came from storage, not from the server.
        new CacheCleaner(app).addTattoo("21", BASE + "tattoos/22/tattoo_1.png");
        openEditor();

        // Names stored for the category are shown without asking the server; one category: no strip.
        RecyclerView grid = openPicker(R.id.img_add_tattoo, R.id.list_tattoos, 1);
        assertEquals(BASE + "tattoos/22/tattoo_1.png", tag(grid, 0));
        assertEquals(View.GONE, editor.findViewById(R.id.list_tattoos_category).getVisibility());
        editor.onBackPressed();
        TestSupport.idleUntil(() -> true);

        // An empty reply shows the empty text.
        click(R.id.img_add_sticker);
        assertTrue(TestSupport.idleUntil(() -> editor.findViewById(R.id.imgNoMedia) != null
                && editor.findViewById(R.id.imgNoMedia).getVisibility() == View.VISIBLE));
        assertEquals(0, ((RecyclerView) editor.findViewById(R.id.list_sticker)).getAdapter().getItemCount());
        editor.onBackPressed();
        TestSupport.idleUntil(() -> true);

        // Offline with nothing stored: the connection alert.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.img_add_sticker);
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_connection_not_available), message.getText().toString());
    }
}
