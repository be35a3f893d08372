/*
 * Exercises the photo editor with native graphics, so drawn pixels can be read back. It covers the
 * background and border pickers, saving the frame as a PNG and the share screen's targets. It also
 * covers how back treats a selection and unsaved changes. MainActivityTest's static helpers do the
 * shared work: they open the editor on a PNG made with GREEN, click, pick a colour and answer
 * dialogs. pixel reads a view's top-left pixel and returns 0 for anything that is not a bitmap, so
 * 0 also means nothing loaded yet. Tests that list server pictures first call
 * TestSupport.storeAppData.
 */
package com.hd.fashion;

import static com.hd.fashion.MainActivityTest.GREEN;
import static com.hd.fashion.MainActivityTest.click;
import static com.hd.fashion.MainActivityTest.dialog;
import static com.hd.fashion.MainActivityTest.enterText;
import static com.hd.fashion.MainActivityTest.idle;
import static com.hd.fashion.MainActivityTest.open;
import static com.hd.fashion.MainActivityTest.pickColor;
import static com.hd.fashion.MainActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hd.fashion.db.CacheCleaner;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The editor's background and border pickers, save and share, and back with unsaved changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityPickersTest {
    private Application app;
    private File photo;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        // The editor opens on this picture in each test.
        photo = MainActivityTest.png(app, "photo.png", GREEN);
    }

    /**
     * Waits until the picker's list has exactly count attached rows, then returns it; if the wait
     * gives up, the assertion fails.
     */
    private RecyclerView listWith(int id, int count) {
        RecyclerView list = activity.findViewById(id);
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == count));
        return list;
    }

    private static int pixel(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A non-bitmap drawable or no drawable gives 0, which tests use as "not yet shown", so a
        // real pixel of 0 would look the same.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) : 0;
    }

    /**
     * Waits for the fragment tagged ShareFragment and returns it, or null if it never appears.
     */
    private Fragment shareScreen(MainActivity activity) {
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ShareFragment") != null);
        return activity.getSupportFragmentManager().findFragmentByTag("ShareFragment");
    }

    /**
     * Sets the package name on both the PackageInfo and its ApplicationInfo before registering it
     * with the shadow package manager.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // ---- background ----

    @Test
    public void backgroundPickerListsCurrentPictureFirstAndColourPickerFillsPlainColour() throws Exception {
        TestSupport.storeAppData();
        activity = open(photo);
        ImageView background = activity.findViewById(R.id.img_main_bg);
        // The background view starts empty before anything is picked.
        assertNull(background.getDrawable());
        click(activity, R.id.img_add_bg_background);
        RecyclerView list = listWith(R.id.list_background, 3);
        assertEquals("file:///" + photo.getPath(), list.getChildAt(0).getTag());
        assertEquals("http://127.0.0.1:8765/backgrounds/31/background_1.png", list.getChildAt(1).getTag());

        list.getChildAt(1).performClick();
        // The picked server picture's top-left pixel must appear in the background, and picking
        // pushes no back-stack entry.
        assertTrue(TestSupport.idleUntil(() -> pixel(background) == 0xFFD88F2B));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // A picked colour becomes the background as a bitmap 1 pixel wide, whose first pixel is
        // that colour.
        click(activity, R.id.img_add_bg_color);
        int color = pickColor();
        assertEquals(color, pixel(background));
        assertEquals(1, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
    }

    /** A category whose request fails shows and stores nothing; quick taps show the last one only. */
    @Test
    public void failedCategoryRequestsAndQuickTapsShowOnlyTheChosenCategory() throws Exception {
        TestSupport.storeAppData();
        activity = open(photo);
        CacheCleaner store = new CacheCleaner(app);
        click(activity, R.id.img_add_bg_background);
        RecyclerView list = listWith(R.id.list_background, 3);
        RecyclerView categories = activity.findViewById(R.id.list_background_category);
        // The second category has id 32 here. Tapped while the server fails, it empties the list
        // and stores no paths under 32.
        TestSupport.whileServerFails(() -> categories.getChildAt(1).performClick());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, store.getPaths("32").size());

        // A stored path gives category 32 something to show without the server.
        store.addPath("32", "http://127.0.0.1:8765/backgrounds/32/background_1.png");
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Both taps are made while the paused executor holds their tasks. After runAll only the
        // later tap's category, the first one, is shown.
        categories.getChildAt(1).performClick();
        categories.getChildAt(0).performClick();
        tasks.runAll();
        idle();
        // The current picture and the first category's two.
        assertEquals(3, list.getAdapter().getItemCount());
        // Restores the default executor before back closes the picker.
        ShadowPausedAsyncTask.overrideExecutor(null);
        activity.onBackPressed();
        idle();

        // The border picker is checked the same way; its second category has id 42.
        click(activity, R.id.img_add_border);
        RecyclerView borders = listWith(R.id.list_border, 3);
        RecyclerView borderCategories = activity.findViewById(R.id.list_border_category);
        TestSupport.whileServerFails(() -> borderCategories.getChildAt(1).performClick());
        assertEquals(0, borders.getAdapter().getItemCount());
        assertEquals(0, store.getPaths("42").size());
    }

    // ---- border ----

    @Test
    public void borderPickerOffersBundledBorderWhichIsDrawnOverTheWholeFrame() throws Exception {
        TestSupport.storeAppData();
        activity = open(photo);
        click(activity, R.id.img_add_border);
        RecyclerView list = listWith(R.id.list_border, 3);
        // The server's border comes first, and the third row is the border bundled in the app's
        // assets.
        assertEquals("http://127.0.0.1:8765/borders/41/border_1.png", list.getChildAt(0).getTag());
        assertEquals("assets://border_00.png", list.getChildAt(2).getTag());

        list.getChildAt(2).performClick();
        FrameLayout frame = activity.findViewById(R.id.frameMainLayout);
        // The chosen border becomes the frame's foreground; drawing the frame into a bitmap shows
        // border and photo together.
        assertTrue(TestSupport.idleUntil(() -> frame.getForeground() instanceof BitmapDrawable));
        Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(shot));
        // The bundled border is an orange edge with a clear middle, scaled to the frame.
        assertEquals(0xFFFF8F00, shot.getPixel(0, 0));
        assertEquals(0xFFFF8F00, shot.getPixel(shot.getWidth() - 1, shot.getHeight() - 1));
        assertEquals(GREEN, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
    }

    // ---- save and share ----

    @Test
    @Config(shadows = TestSupport.AnsweringScanner.class)
    public void saveWritesTheFrameAsPngAndTheShareScreenSharesIt() throws Exception {
        activity = open(photo);
        // Saving opens the share screen, which receives the written file's path as its image_path
        // argument.
        click(activity, R.id.imagesave);
        Fragment share = shareScreen(activity);
        File saved = new File(share.getArguments().getString("image_path"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Tattoo Maker App"), saved.getParentFile());
        // The file goes to the public Pictures folder, under a fixed prefix with a number before
        // .png.
        assertTrue(saved.getName(), saved.getName().matches("Tattoo Maker App_\\d+\\.png"));
        Bitmap png;
        try (FileInputStream in = new FileInputStream(saved)) {
            png = BitmapFactory.decodeStream(in);
        }
        // Bytes 1 to 3 of a PNG file spell PNG in the format's signature, so this checks the real
        // encoding rather than the name.
        assertEquals("PNG", new String(Files.readAllBytes(saved.toPath()), 1, 3, StandardCharsets.US_ASCII));
        FrameLayout frame = activity.findViewById(R.id.frameMainLayout);
        // The PNG has the frame's own size, with the photo's GREEN at its centre.
        assertEquals(frame.getWidth(), png.getWidth());
        assertEquals(frame.getHeight(), png.getHeight());
        assertEquals(GREEN, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
        ImageView shown = activity.findViewById(R.id.shareImageView);
        assertTrue(TestSupport.idleUntil(() -> pixel(shown) != 0));
        // The share screen shows the saved picture at its full width.
        assertEquals(png.getWidth(), ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // A named target needs its app; with it the picture is sent to that package.
        click(activity, R.id.lay_share_whatup);
        // Without the target's package installed, the button only toasts; installing it lets the
        // second press send.
        assertEquals(activity.getString(R.string.msg_install_application_first), ShadowToast.getTextOfLatestToast());
        install("com.whatsapp");
        click(activity, R.id.lay_share_whatup);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("image/png", sent.getType());
        assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Other apps: every app that takes an image is listed; the chosen one gets the picture.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.share";
        target.activityInfo.name = "Share";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.share";
        target.nonLocalizedLabel = "Example share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/png"), target);
        click(activity, R.id.lay_share_other);
        RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.list_share_apps);
        assertTrue(TestSupport.idleUntil(() -> apps.getChildCount() == 1));
        apps.getChildAt(0).performClick();
        idle();
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.share", sent.getPackage());
        assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Set as wallpaper (the share screen has no button for it): with no "Set as" app, VIEW.
        activity.shareImageToApp(activity, saved.getPath(), "set_wallpaper");
        idle();
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.fromFile(saved), sent.getData());

        click(activity, R.id.img_share_done);
        // Done finishes the editor with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Back first drops a selection, then asks about unsaved changes (discard finishes, save goes
     * to the share screen), and after a save it pops that screen and then closes as cancelled.
     */
    @Test
    public void backWithUnsavedChangesAsksToSave() {
        activity = open(photo);
        // Adding a caption text leaves it selected, which shows the edit panel.
        click(activity, R.id.img_main_photo_snap_text);
        enterText("Caption");
        View panel = activity.findViewById(R.id.lay_edit_sticker);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first back only drops the selection: the panel hides, currentView is cleared and the
        // editor stays open.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(activity.currentView);
        assertFalse(activity.isFinishing());

        // With the selection gone, back asks about unsaved changes. The positive button is
        // labelled save, and the negative one discards and finishes.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.save),
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        MainActivity second = open(photo);
        // A freshly opened editor already counts as having unsaved changes.
        assertTrue(second.hasUnsavedChanges);
        second.onBackPressed();
        idle();
        // Choosing save writes the file, opens the share screen and clears hasUnsavedChanges
        // without finishing.
        press(DialogInterface.BUTTON_POSITIVE);
        Fragment share = shareScreen(second);
        assertTrue(new File(share.getArguments().getString("image_path")).isFile());
        assertFalse(second.hasUnsavedChanges);
        assertFalse(second.isFinishing());

        // After the save, back first pops the share screen. A further back closes the editor with
        // RESULT_CANCELED and no prompt.
        second.onBackPressed();
        idle();
        assertEquals(0, second.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(second.isFinishing());
        second.onBackPressed();
        idle();
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }
}
