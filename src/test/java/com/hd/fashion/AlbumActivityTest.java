/*
 * Drives the album screen under Robolectric against two real PNG files in the app's picture
 * folder. It checks the list order, the detail fragment, set-as, the share list, direct app share
 * and delete. It also checks the messages for a cancelled delete, an app that is not installed, a
 * file that is gone and no network. setUp writes the files before any activity exists. open builds
 * the activity and waits for the rows. click and confirmLatest then act on whatever list and
 * dialog open left behind, so every test must call open first.
 */
package com.hd.fashion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.hd.fashion.album.AlbumDetailsFragment;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** My work: the saved pictures, their detail, sharing and deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.AnsweringScanner.class)
public class AlbumActivityTest {

    private Application app;
    /**
     * Both files hold the same picture and differ only in modification time, 1,000,000 ms against
     * 2,000,000 ms, so the expected order is set by that time alone: newer in row 0, older in row
     * 1.
     */
    private File older, newer;
    private AlbumActivity activity;
    /**
     * Set by open and looked up again after the detail fragment is popped.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants every permission in Constants.PERMISSIONS, so the screen is tested past any
        // permission request.
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        // The files are written into the folder AppUtils.getStoragePath returns, and are in place
        // before any test builds the activity.
        File folder = new File(AppUtils.getStoragePath(app, true));
        older = save(folder, "Tattoo Maker App_1.png", 1000000L);
        newer = save(folder, "Tattoo Maker App_2.png", 2000000L);
    }

    /**
     * Copies the stub sticker PNG under the given name and stamps its modification time;
     * Files.copy without REPLACE_EXISTING throws if the name already exists in the folder.
     */
    private static File save(File folder, String name, long time) throws Exception {
        File f = new File(folder, name);
        Files.copy(new File("stubs/server/data/stickers/11/sticker_1.png").toPath(), f.toPath());
        f.setLastModified(time);
        return f;
    }

    /**
     * Waits for both the adapter count and the attached child count to equal rows, so getChildAt
     * finds laid-out row views; if the wait gives up, the assertion fails.
     */
    private void open(int rows) {
        activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        list = activity.findViewById(R.id.list_my_album);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows));
    }

    /**
     * The id may be the row view's own id or one of its children's, so the row itself is clicked
     * when they match.
     */
    private void click(int row, int id) {
        View v = list.getChildAt(row);
        (v.getId() == id ? v : v.findViewById(id)).performClick();
        // Called only to let pending work run; its result is ignored.
        TestSupport.idleUntil(() -> true);
    }

    /**
     * button is one of the AlertDialog.BUTTON_ constants, and the latest dialog must be an
     * AndroidX AlertDialog or the cast fails.
     */
    private void confirmLatest(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void listsOpensDetailSharesAndDeletesWithConfirmation() {
        // Each row is identified by the absolute path stored as the tag of its share icon.
        open(2);
        // Newest first.
        assertEquals(newer.getAbsolutePath(), list.getChildAt(0).findViewById(R.id.img_share).getTag());
        assertEquals(View.GONE, activity.findViewById(R.id.imgNoMedia).getVisibility());

        // The row opens the detail, which loads the picture into the zoomable view.
        click(0, R.id.lay_my_ideas);
        AlbumDetailsFragment detail = (AlbumDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AlbumDetailsFragment.getFragmentName());
        assertNotNull(detail);
        ImageView shown = detail.getView().findViewById(R.id.shareImageView);
        assertTrue(TestSupport.idleUntil(() -> shown.getDrawable() != null));
        // Back pops the detail, and the list view is read again before it is used.
        activity.onBackPressed();
        list = activity.findViewById(R.id.list_my_album);
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == 2));

        // Set as: the scanned file is handed to a "Set as" target (or viewed when none).
        click(0, R.id.img_setimageas);
        Intent setAs = shadowOf(activity).getNextStartedActivity();
        // The started intent may be a chooser wrapping the real one in EXTRA_INTENT, or the target
        // itself; both shapes are accepted.
        Intent target = Intent.ACTION_CHOOSER.equals(setAs.getAction())
                ? setAs.getParcelableExtra(Intent.EXTRA_INTENT) : setAs;
        assertEquals(Uri.fromFile(newer), target.getData());
        assertEquals("image/png", target.getType());

        // Share: the list of apps that take the picture.
        click(0, R.id.img_share);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.list_share_apps));
        ShadowDialog.getLatestDialog().dismiss();

        // App-specific share: WhatsApp installed gets the picture itself.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        // Row 1 is the older file, so the stream sent to the installed package must be older's
        // file URI.
        click(1, R.id.img_share_whatup);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Uri.fromFile(older), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete asks first; confirming deletes the file and reloads the list.
        click(0, R.id.img_download);
        confirmLatest(AlertDialog.BUTTON_POSITIVE);
        // Row 0 held newer; after the confirmed delete the reloaded list holds older alone, now in
        // row 0.
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == 1
                && older.getAbsolutePath().equals(list.getChildAt(0).findViewById(R.id.img_share).getTag())));
        assertFalse(newer.exists());
        click(0, R.id.img_download);
        confirmLatest(AlertDialog.BUTTON_POSITIVE);
        // Deleting the last picture empties the adapter and turns on the empty-state image.
        assertTrue(TestSupport.idleUntil(() -> activity.findViewById(R.id.imgNoMedia).getVisibility() == View.VISIBLE));
        assertFalse(older.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void cancelMissingFileMissingAppAndOffline() {
        open(2);
        // Cancelling the delete keeps the file and the row.
        click(0, R.id.img_download);
        confirmLatest(AlertDialog.BUTTON_NEGATIVE);
        TestSupport.idleUntil(() -> true);
        assertTrue(newer.exists());
        assertEquals(2, list.getAdapter().getItemCount());

        // Instagram not installed: a message, nothing sent.
        click(0, R.id.img_share_instagram);
        assertEquals(app.getString(R.string.msg_install_application_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A picture deleted behind the list's back only gets a message.
        assertTrue(newer.delete());
        click(0, R.id.img_share);
        assertEquals(app.getString(R.string.msg_picture_exist_in_memory_card), ShadowToast.getTextOfLatestToast());

        // Offline, an app share shows the connection alert and sends nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Row 1 is older, whose file still exists, so the missing-file message is not what stops
        // the action.
        click(1, R.id.img_setimageas);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_connection_not_available), message.getText().toString());
    }
}
