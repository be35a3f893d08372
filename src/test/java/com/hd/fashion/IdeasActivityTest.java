/*
 * Runs the ideas screen against the test server started by TestSupport.startServer. It checks that
 * category 1 is paged twenty at a time, that loaded ideas are stored through CacheCleaner, and
 * that stored ideas come first. It also covers download, delete, share, the detail screen's arrows
 * and an offline start. Rows are reached by adapter position. item scrolls a position into view
 * and returns the ImageData kept as the row's tag. click presses a view in that row, and
 * downloadIcon tells which drawable resource built the row's download button. saved gives the file
 * path of an idea, which is how tests see a download or delete reach disk.
 */
package com.hd.fashion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.ImageData;
import com.google.gson.Gson;
import com.hd.fashion.db.CacheCleaner;
import com.hd.fashion.ideadetail.IdeasDetailFragment;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** My ideas: the ideas of the default category (1: 22 on the server), paged by 20. */
@RunWith(RobolectricTestRunner.class)
public class IdeasActivityTest {

    private Application app;
    private IdeasActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        // The server is started for each test, before any activity asks it for ideas.
        TestSupport.startServer();
    }

    private void open() {
        activity = Robolectric.buildActivity(IdeasActivity.class).setup().get();
        list = activity.findViewById(R.id.list_my_ideas);
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    /** Scrolls to the end, where the next page is asked for, and waits for the list to hold n. */
    private void scrollUntil(int n) {
        // Scrolling to the last held position makes the list ask for the next page; n is the total
        // expected once it arrives, such as 22 after the first 20.
        list.scrollToPosition(count() - 1);
        assertTrue(TestSupport.idleUntil(() -> count() == n));
    }

    private ImageData item(int position) {
        list.scrollToPosition(position);
        // A view holder exists only once the row is bound, so the scroll is followed by a wait for
        // it.
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (ImageData) list.findViewHolderForAdapterPosition(position).itemView.getTag();
    }

    private void click(int position, int id) {
        item(position);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (row.getId() == id ? row : row.findViewById(id)).performClick();
        TestSupport.idleUntil(() -> true);
    }

    private static File saved(ImageData data) {
        return new File(AppUtils.getImagePath(data));
    }

    private int downloadIcon(int position) {
        item(position);
        ImageView icon = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_download);
        // getCreatedFromResId tells whether the icon was built from the download or the delete
        // drawable, which is how a row's saved state is read.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesFromServerDownloadToggleShareAndDetailArrows() {
        open();
        assertTrue(TestSupport.idleUntil(() -> count() >= 20));
        // The first 20 come from page 1, and the scroll brings the server's remaining 2, for 22 in
        // all.
        scrollUntil(22);
        // Page 2 asked from offset 20: the last two ideas follow, nothing repeated.
        assertEquals("121", item(20).id);
        assertEquals("122", item(21).id);
        // Every loaded idea is stored under category 1, which the next test relies on when it
        // finds stored ideas shown first.
        assertEquals(22, new CacheCleaner(app).getImages("1").size());

        // Download, then the same button asks to delete the saved picture.
        ImageData first = item(0);
        // After the download the same button shows the delete icon, and a second press opens a
        // confirm dialog instead of downloading again.
        click(0, R.id.img_download);
        assertTrue(TestSupport.idleUntil(() -> app.getString(R.string.msg_downloaded_successfully)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(saved(first).exists());
        assertTrue(TestSupport.idleUntil(() -> downloadIcon(0) == R.drawable.icon_ideas_delete_image));
        click(0, R.id.img_download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> true);
        // The confirmed delete removes the file and the icon goes back to download.
        assertFalse(saved(first).exists());
        assertEquals(R.drawable.icon_ideas_download, downloadIcon(0));

        // Share downloads first, then offers the apps.
        ImageData beforeLast = item(20);
        // Sharing an idea that is not on disk saves it first; the test waits for the apps dialog
        // and then for the file.
        click(20, R.id.img_share);
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.list_share_apps) != null));
        assertTrue(saved(beforeLast).exists());
        ShadowDialog.getLatestDialog().dismiss();

        // Detail of the last idea; the left arrow (next) stays there, the right one goes back.
        ImageData thirdFromLast = item(19);
        // The detail opens on position 21. Left (next) has nothing after it, so the icon stays on
        // download. Right goes to 20, saved by the share above, so it shows the delete icon. Right
        // again reaches 19, which the final download saves.
        click(21, R.id.lay_my_ideas);
        View detail = activity.getSupportFragmentManager()
                .findFragmentByTag(IdeasDetailFragment.getFragmentName()).getView();
        ImageView photo = detail.findViewById(R.id.imgFullPhoto);
        assertTrue(TestSupport.idleUntil(() -> photo.getDrawable() != null));
        ImageView download = detail.findViewById(R.id.img_download);
        assertEquals(R.drawable.icon_ideas_download, shadowOf(download.getDrawable()).getCreatedFromResId());
        detail.findViewById(R.id.img_left_arrow).performClick();
        assertEquals(R.drawable.icon_ideas_download, shadowOf(download.getDrawable()).getCreatedFromResId());
        detail.findViewById(R.id.img_right_arrow).performClick();
        assertEquals(R.drawable.icon_ideas_delete_image, shadowOf(download.getDrawable()).getCreatedFromResId());
        detail.findViewById(R.id.img_right_arrow).performClick();
        download.performClick();
        assertTrue(TestSupport.idleUntil(() -> saved(thirdFromLast).exists()));
    }

    @Test
    public void storedIdeasComeFirstAndTheNextPageStartsAtTheirCount() {
        // Three ideas, 901 to 903, are stored under category 1 before the screen opens.
        CacheCleaner store = new CacheCleaner(app);
        for (int i = 1; i <= 3; i++) {
            ImageData data = new ImageData();
            data.id = "90" + i;
            data.name = "stored" + i;
            store.insertImage(data, "1");
        }
        open();
        // The screen first shows the three stored ideas alone, with 901 at the top.
        assertTrue(TestSupport.idleUntil(() -> count() == 3));
        assertEquals("901", item(0).id);
        // 3 stored plus the server's 19 from offset 3 make 22, so positions 3 to 21 hold ids 104
        // to 122.
        scrollUntil(22);
        // offset 3: the server's ideas from its fourth on.
        assertEquals("104", item(3).id);
        assertEquals("122", item(21).id);
    }

    /** Leaving while a reply is parsed closes the progress dialog; a failed page adds nothing. */
    @Test
    public void leavingClosesTheProgressAndAFailedPageAddsNothing() throws Exception {
        // A paused executor holds every AsyncTask until runAll, so the test can stop the screen
        // between steps.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ActivityController<IdeasActivity> first = Robolectric.buildActivity(IdeasActivity.class).setup();
        // The first queued task is run by hand; it leads to the page request whose reply then
        // queues the parse task.
        assertTrue(TestSupport.idleUntil(tasks::hasQueuedTasks));
        tasks.runAll();
        // Nothing is stored, so the first page is asked for; its reply waits to be parsed.
        assertTrue(TestSupport.idleUntil(tasks::hasQueuedTasks));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The activity is destroyed while the parse task is still queued and never run.
        first.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // Restores AsyncTask's default executor, so the screen opened next runs its tasks as
        // usual.
        ShadowPausedAsyncTask.overrideExecutor(null);

        open();
        assertTrue(TestSupport.idleUntil(() -> count() == 20));
        // The page-2 request is made while the server fails, so neither the list nor the store
        // grows past 20.
        TestSupport.whileServerFails(() -> list.scrollToPosition(count() - 1));
        assertEquals(20, count());
        assertEquals(20, new CacheCleaner(app).getImages("1").size());
    }

    /** An idea passed in alone is the one shown and saved. */
    @Test
    public void anIdeaPassedInAloneIsTheOneSaved() {
        open();
        assertTrue(TestSupport.idleUntil(() -> count() == 20));
        ImageData second = item(1);
        Bundle arguments = new Bundle();
        // Only one idea is passed to the detail, as Gson JSON under the image_data key, with no
        // list around it.
        arguments.putString("image_data", new Gson().toJson(second));
        activity.openFragment(new IdeasDetailFragment(), IdeasDetailFragment.getFragmentName(), arguments);
        TestSupport.idleUntil(() -> true);
        View detail = activity.getSupportFragmentManager()
                .findFragmentByTag(IdeasDetailFragment.getFragmentName()).getView();
        // With a single idea there is nothing to step to, so the left arrow is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.img_left_arrow).getVisibility());
        detail.findViewById(R.id.img_download).performClick();
        assertTrue(TestSupport.idleUntil(() -> saved(second).exists()));
    }

    @Test
    public void offlineWithNothingStoredShowsTheConnectionAlert() {
        // Goes offline before the screen opens, and nothing is stored, so there is nothing to
        // show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null));
        // No rows are shown while the connection alert is up.
        assertEquals(0, count());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_connection_not_available), message.getText().toString());
    }
}
