/*
 * Exercises ShayariActivity against the server started in setUp, comparing rows with the lines of
 * category 17's file read from disk. Each test builds the activity, opens a category or a
 * fragment, and then waits on RecyclerView contents through the list and row helpers, since rows
 * arrive from server calls and from the local store. CacheCleaner both seeds stored rows and
 * favourites and checks what the activity saved. One test also covers the round trip from
 * MainActivity's add-shayari button to the edited text coming back as a text entity.
 */
package com.hd.fashion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.ShayariData;
import com.google.gson.Gson;
import com.hd.fashion.db.CacheCleaner;
import com.hd.fashion.entity.TextEntityView;
import com.hd.fashion.shayari.ShayariDetailsFragment;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Shayari: sub-categories, a category's list (17: 25 lines on the server), detail, edit. */
@RunWith(RobolectricTestRunner.class)
public class ShayariActivityTest {

    private Application app;
    private ShayariActivity activity;
    /**
     * Expected row texts in server order; index i is row i's text whenever rows come only from the
     * server.
     */
    private List<String> love;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before any activity is built, so the first requests have a server to reach.
        TestSupport.startServer();
        // The path is relative to the directory the tests run in.
        love = Files.readAllLines(new File("stubs/server/data/shayari/17.txt").toPath());
    }

    /**
     * The wait's result is ignored, so the view returned may have no children, or may be null, if
     * the wait ran out; callers assert on counts afterwards.
     */
    private RecyclerView list(int id) {
        TestSupport.idleUntil(() -> activity.findViewById(id) != null
                && ((RecyclerView) activity.findViewById(id)).getChildCount() > 0);
        return activity.findViewById(id);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.list_shayari);
        // Scrolling makes the RecyclerView bind the position, and only bound holders can be found.
        list.scrollToPosition(position);
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        // Throws NullPointerException if the holder never appears.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks the row itself when it carries the id, as category tiles do, and otherwise the child
     * with that id; the always-true wait afterwards is used only to run pending work.
     */
    private void click(View row, int id) {
        (row.getId() == id ? row : row.findViewById(id)).performClick();
        TestSupport.idleUntil(() -> true);
    }

    private int count() {
        // Counts adapter items, including rows that are not laid out on screen.
        return ((RecyclerView) activity.findViewById(R.id.list_shayari)).getAdapter().getItemCount();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String favouriteIcon(int position) {
        // Compared by resource entry name, using the resource id Robolectric records for the
        // drawable it created.
        int res = shadowOf(((ImageView) row(position).findViewById(R.id.img_favourite)).getDrawable()).getCreatedFromResId();
        return app.getResources().getResourceEntryName(res);
    }

    @Test
    public void listCopyShareDetailArrowsAndEditBackToTheEditor() throws Exception {
        TestSupport.storeAppData();
        File picture = new File(app.getFilesDir(), "photo.png");
        // A stored sticker image is copied into the files folder, so both extras point at a real
        // file.
        Files.copy(new File("stubs/server/data/stickers/11/sticker_1.png").toPath(), picture.toPath());
        Intent start = new Intent(app, MainActivity.class)
                .putExtra("image_path", picture.getAbsolutePath()).putExtra("crop_path", picture.getAbsolutePath());
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        editor.findViewById(R.id.img_add_shayari).performClick();
        // The editor starts the shayari screen for a result, and that request's intent builds the
        // ShayariActivity under test.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(319, request.requestCode);
        activity = Robolectric.buildActivity(ShayariActivity.class, request.intent).setup().get();

        // The grid: favourites first, then the server's sub-categories.
        RecyclerView grid = list(R.id.list_category);
        // Three entries: favourites and two sub-categories from the server.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.title_favourite_shayari), text(grid.getChildAt(0), R.id.txt_category_name));
        assertEquals("Love", text(grid.getChildAt(1), R.id.txt_category_name));
        click(grid.getChildAt(1), grid.getChildAt(1).getId());

        // Page 1 from the server, page 2 on scrolling to the end; all of it stored.
        list(R.id.list_shayari);
        // The first page gives at least 20 rows.
        assertTrue(TestSupport.idleUntil(() -> count() >= 20));
        // Binding the last row asks for the next page.
        row(count() - 1);
        assertTrue(TestSupport.idleUntil(() -> count() == 25));
        assertEquals(love.get(24), text(row(24), R.id.txt_shayari));
        CacheCleaner store = new CacheCleaner(app);
        // All 25 server rows are saved under category 17.
        assertEquals(25, store.getShayariByCategory("17").size());

        // Favourite, copy, share, WhatsApp share.
        click(row(0), R.id.img_favourite);
        ShayariData first = (ShayariData) row(0).getTag();
        assertTrue(store.isFavourite(first));
        // The icon switches to the active drawable.
        assertEquals("icon_ideas_favourites_active", favouriteIcon(0));
        click(row(0), R.id.img_copy_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(love.get(0), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(row(0), R.id.img_share);
        // Plain share wraps an ACTION_SEND in a chooser, and the wrapped intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(love.get(0), send.getStringExtra(Intent.EXTRA_TEXT));
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // With a package named com.whatsapp installed, this button sends straight to that package
        // without a chooser.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        click(row(1), R.id.img_share_whatup);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(love.get(1), send.getStringExtra(Intent.EXTRA_TEXT));

        // Detail: the left arrow goes on to the next line, the right one back, not before the first.
        click(row(0), R.id.lay_my_shayari);
        TextView shown = activity.findViewById(R.id.txt_shayari);
        assertEquals(love.get(0), shown.getText().toString());
        activity.findViewById(R.id.img_left_arrow).performClick();
        assertEquals(love.get(1), shown.getText().toString());
        activity.findViewById(R.id.img_right_arrow).performClick();
        activity.findViewById(R.id.img_right_arrow).performClick();
        assertEquals(love.get(0), shown.getText().toString());

        // Edit: the text goes back to the editor, which adds it as a text entity.
        activity.findViewById(R.id.img_edit_shayari).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The text comes back under the extra key shayari_path.
        assertEquals(love.get(0), result.getStringExtra("shayari_path"));
        // Delivers the result to the editor as the answer to its original request.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
        TestSupport.idleUntil(() -> true);
        ViewGroup stickers = editor.findViewById(R.id.main_sticker_view);
        // The new entity is expected as the last child of the sticker view.
        TextEntityView entity = (TextEntityView) stickers.getChildAt(stickers.getChildCount() - 1);
        assertEquals(love.get(0), entity.getText().toString());
    }

    @Test
    public void storedRowsFirstFavouritesToggleAndListFromTheStore() throws Exception {
        TestSupport.storeAppData();
        CacheCleaner store = new CacheCleaner(app);
        // Twenty stored rows fill exactly one page of 20.
        for (int i = 1; i <= 20; i++) {
            ShayariData data = new ShayariData();
            data.title = "Stored " + i;
            store.saveShayari(data, "17");
        }
        // Index 1 is the second stored row, "Stored 2".
        ShayariData two = store.getShayariByCategory("17").get(1);
        store.addFavourite(two);
        activity = Robolectric.buildActivity(ShayariActivity.class).setup().get();
        activity.openCategory("17");
        list(R.id.list_shayari);
        // Stored rows first with their favourite state; the next page asked is 20 / 20 + 1 = 2.
        assertEquals("Stored 1", text(row(0), R.id.txt_shayari));
        assertEquals("icon_ideas_favourites_active", favouriteIcon(1));
        row(count() - 1);
        assertTrue(TestSupport.idleUntil(() -> count() == 25));
        // Row 20 is the first of the five rows from page 2, the 21st server line.
        assertEquals(love.get(20), text(row(20), R.id.txt_shayari));

        // Toggling: one on, the other off.
        click(row(0), R.id.img_favourite);
        // Row 0 turns its favourite on and row 1 turns its favourite off, leaving "Stored 1" as
        // the only favourite.
        click(row(1), R.id.img_favourite);
        assertEquals("icon_ideas_favourites", favouriteIcon(1));
        activity.onBackPressed();
        TestSupport.idleUntil(() -> true);
        // Category -999 opens the favourites list.
        activity.openCategory("-999");
        list(R.id.list_shayari);
        TestSupport.idleUntil(() -> true);
        assertEquals(1, count());
        assertEquals("Stored 1", text(row(0), R.id.txt_shayari));
    }

    /** A failed page adds nothing; a shayari passed in alone is the one shown. */
    @Test
    public void aFailedPageAddsNothingAndAShayariPassedInIsShownAlone() throws Exception {
        activity = Robolectric.buildActivity(ShayariActivity.class).setup().get();
        activity.openCategory("17");
        list(R.id.list_shayari);
        // With no stored data the first page alone gives 20 rows.
        assertTrue(TestSupport.idleUntil(() -> count() == 20));
        // Scrolling to the end while the server fails asks for page 2 and gets an error.
        TestSupport.whileServerFails(() -> row(count() - 1));
        assertEquals(20, count());
        assertEquals(20, new CacheCleaner(app).getShayariByCategory("17").size());

        ShayariData passed = new ShayariData();
        passed.title = "Passed in";
        Bundle arguments = new Bundle();
        // The shayari is passed as Gson JSON under the key shayari_data.
        arguments.putString("shayari_data", new Gson().toJson(passed));
        activity.openFragment(new ShayariDetailsFragment(), ShayariDetailsFragment.getFragmentTag(), arguments);
        TestSupport.idleUntil(() -> true);
        assertEquals("Passed in", ((TextView) activity.findViewById(R.id.txt_shayari)).getText().toString());
    }

    private void assertEmptyText(int res) {
        String want = app.getString(res);
        assertTrue(TestSupport.idleUntil(() -> {
            TextView empty = activity.findViewById(R.id.imgNoMedia);
            // contentEquals compares characters whatever CharSequence type the view holds.
            return empty.getVisibility() == View.VISIBLE && want.contentEquals(empty.getText());
        }));
    }

    @Test
    public void noMetaDataEmptyFavouritesEmptyReplyAndOffline() {
        activity = Robolectric.buildActivity(ShayariActivity.class).setup().get();
        // Without meta_data the grid stays empty, even of the favourites entry.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list_category)).getAdapter().getItemCount());
        // The no-media view is shown in the grid's place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgNoMedia).getVisibility());

        activity.openCategory("-999");
        assertEmptyText(R.string.no_favourite_data);
        // A category the server has nothing for: the empty reply.
        activity.openCategory("99");
        // Category 99 has nothing on the server.
        assertEmptyText(R.string.no_data_found);
        assertEquals(0, count());

        // Clearing the active network makes the device look offline before the category is opened.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.openCategory("17");
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_connection_not_available), message.getText().toString());
        // No rows are added while offline.
        assertEquals(0, count());
    }
}
