/*
 * Robolectric tests drive SplashActivity through its buttons, its menu, its dialogs and the
 * preferences it reads when it starts, then check the intents it starts, the toasts and dialogs it
 * shows and the values it stores. Preferences written through AppUtils before start() decide what
 * the activity does on creation. That covers first start of a version against later starts, stored
 * server reply against fresh load, and online against offline. The click and press helpers idle
 * the paused main looper after acting, so posted work has run before any assertion. The setup
 * method clears FileProvider's static root cache before each test.
 */
package com.hd.fashion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.hd.fashion.api.ApiConfig;
import com.hd.fashion.db.CacheCleaner;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.tattoos.DefaultGalleryFragment;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.ClickThrottle;
import com.hd.fashion.util.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The home screen's actions and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The application id, expected in the store links, in the shared text and, with ".provider"
     * appended, as the camera Uri's authority.
     */
    private static final String PKG = "com.hd.fashion.tattoo.name.my.photo.editor";
    /** A reply as the server sends it: two more apps, the video button switched on. */
    private static final String REPLY = "{\"statuscode\":1,\"meta_data\":{},\"add_data\":4,"
            + "\"check_google_rewarded_video_ad\":true,\"more_apps\":[{\"package_name\":\"com.example.a\","
            + "\"app_name\":\"A\"},{\"package_name\":\"com.example.b\",\"app_name\":\"B\"}]}";
    /**
     * The Robolectric application that every helper writes preferences to; SplashActivity reads
     * them when start() creates it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * FileProvider keeps the roots it resolved first in a static cache, while each test gets new
     * storage folders: the camera's Uri needs this test's roots.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection on a private static field of FileProvider: if the library renames it,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * setup() runs the whole launch sequence up to a visible, resumed activity; delayed posts stay
     * queued until idle() moves the clock.
     */
    private SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Advances the paused main looper by millis and runs every task due by then; idle(0) runs only
     * tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idling right after the click lets posted work, such as showing a dialog or starting an
     * activity, happen before the caller asserts; an id absent from the layout throws
     * NullPointerException.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    /**
     * The cast needs an androidx AlertDialog; any other Dialog throws ClassCastException.
     */
    private static void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        idle(0);
    }

    private static Dialog dialog() {
        // Returns the latest dialog shown in this test, or null if none; it stays the latest after
        // dismissal, which is why tests also check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        // Reads the framework message view, so the dialog must have been built with a message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static RecyclerView moreApps(Activity a) {
        return a.findViewById(R.id.list_more_apps);
    }

    private void put(String key, String value) {
        AppUtils.putString(app, key, value);
    }

    private void offline() {
        // With no active network info set, ConnectivityManager reports no active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Formats in the dd-MM-yyyy form that "last_user_update" is compared against; daysAgo(0) is
     * today and daysAgo(3) is three calendar days back, with Locale.US keeping the digits ASCII.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime());
    }

    /** A later start of this version (token and reply stored), the reply fetched ageMillis ago. */
    private void stored(String reply, long ageMillis) {
        // The update-check flag is keyed by the app version appended to KEY_UPDATE_CHECK; storing
        // false keeps this start from being treated as the version's first start, which would
        // clear the token and meta_data.
        AppUtils.putBoolean(app, Constants.KEY_UPDATE_CHECK + AppUtils.getAppVersion(app), false);
        // Today's date keeps the day-count cleanup from firing.
        put("last_user_update", daysAgo(0));
        put(Constants.FCM_TOKEN, "token");
        put("last_responce_data", reply);
        // The fetch time is stored as epoch millis in a string; a negative ageMillis dates it in
        // the future.
        put("last_responce_update_date", String.valueOf(System.currentTimeMillis() - ageMillis));
    }

    // ---- one test an action ----

    @Test
    public void startUpRegistersTokenStoresReplyAndFillsMoreApps() {
        TestSupport.startServer();
        SplashActivity a = start();
        // The later assertions expect the served reply to hold two more-apps entries, the first
        // named "Photo Collage".
        assertTrue(TestSupport.idleUntil(() -> moreApps(a).getAdapter().getItemCount() == 2));
        assertFalse(AppUtils.getString(app, Constants.FCM_TOKEN, "").isEmpty());
        assertFalse(AppUtils.getString(app, "last_responce_update_date", "").isEmpty());
        assertTrue(AppUtils.getString(app, "last_responce_data", "").contains("Photo Collage"));
        assertTrue(AppUtils.getString(app, "meta_data", "").contains("stickers_categoryDatas"));
        // 3600000 ms is one hour and 600000 ms is ten minutes, both taken from the reply and
        // stored as longs.
        assertEquals(3600000L, AppUtils.getLong(app, "last_update_data_interval", 0));
        assertEquals(600000L, AppUtils.getLong(app, "rewarded_video_ad_impressions_interval", 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_video_ads).getVisibility());
        View first = moreApps(a).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Photo Collage", ((TextView) first.findViewById(R.id.txt_app_name)).getText().toString());
    }

    @Test
    public void galleryOpensEditorWithNoPictureWhichShowsTheDefaultGallery() {
        // With the permissions already granted, the click goes straight to the action instead of a
        // permission request.
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        SplashActivity a = start();
        // Written after start(), because this is the version's first start and that start clears
        // meta_data.
        put("meta_data", "{\"defaultGalleryDatas\":[\"http://127.0.0.1:1/gallery/g.png\"]}");
        click(a, R.id.img_lets_start);
        // The gallery row sits inside the dialog opened by "let's start"; the editor is started
        // with no extras, so it gets no picture.
        dialog().findViewById(R.id.lnrgallery).performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(9824, r.requestCode);
        assertNull(r.intent.getExtras());
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, r.intent).setup().get();
        // Lets the editor's fragment transaction commit before the fragment is looked up.
        idle(100);
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag(DefaultGalleryFragment.getFragmentName()));
    }

    @Test
    public void cameraWritesToAProviderUriAndItsResultOpensTheEditor() throws Exception {
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        SplashActivity a = start();
        click(a, R.id.img_lets_start);
        dialog().findViewById(R.id.lnrcamera).performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        assertEquals(222, r.requestCode);
        // The output Uri comes from FileProvider, so it depends on the cache cleared in setup
        // pointing at this test's folders.
        Uri uri = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", uri.getScheme());
        assertEquals(PKG + ".provider", uri.getAuthority());
        // Nothing written yet: a message instead of the editor.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.msg_picture_not_exist_in_memory_card), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // Assumes the provider's Uri ends with the file's name inside the app's external Pictures
        // folder.
        File photo = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // One byte is enough, since the result handling only needs the file to exist.
            out.write(1);
        }
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        // The same result, now with the file present, starts the editor with its absolute path as
        // both the image path and the crop path.
        Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), editor.getStringExtra("image_path"));
        assertEquals(photo.getAbsolutePath(), editor.getStringExtra("crop_path"));
    }

    /** My work and My ideas open their screens; the four openers ask for the permission first. */
    @Test
    public void openersAskForThePermissionFirstAndTheGrantOpensTheirScreen() {
        SplashActivity a = start();
        // Each row holds the view to click, the request code expected for the permission request,
        // and the class name or action expected once access is granted.
        Object[][] cases = {{R.id.img_my_work, Constants.PERMISSION_ALBUM, AlbumActivity.class.getName()},
                {R.id.img_my_ideas, Constants.PERMISSION_IDEAS, IdeasActivity.class.getName()},
                {R.id.lnrgallery, Constants.PERMISSION_GALLERY, MainActivity.class.getName()},
                {R.id.lnrcamera, Constants.PERMISSION_CAMERA, MediaStore.ACTION_IMAGE_CAPTURE}};
        for (Object[] c : cases) {
            // Permissions are denied again on every pass because the previous pass granted them.
            shadowOf(app).denyPermissions(Constants.PERMISSIONS);
            int id = (int) c[0];
            // Gallery and camera rows are not in the home layout, so for them the lookup is null
            // and they are reached through the "let's start" dialog.
            if (a.findViewById(id) != null) {
                click(a, id);
            } else {
                click(a, R.id.img_lets_start);
                dialog().findViewById(id).performClick();
            }
            IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(c[1], ask.requestCode);
            shadowOf(app).grantPermissions(Constants.PERMISSIONS);
            // Returning from the permission request with access now granted carries on into the
            // action that was asked for.
            shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
            Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
            // The camera intent has no component, so for it the action is compared instead.
            assertEquals(c[2], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
        }
    }

    @Test
    public void rateShowsTheDialogAndRateOpensTheStorePage() {
        SplashActivity a = start();
        click(a, R.id.img_rate);
        AlertDialog d = (AlertDialog) dialog();
        assertTrue(message(d).contains(a.getString(R.string.app_name)));
        press(d, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the store page of this package.
        assertEquals("market://details?id=" + PKG, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareAppSendsTheAppLink() {
        SplashActivity a = start();
        click(a, R.id.img_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + PKG));
    }

    @Test
    public void feedbackMailsTheSupportAddress() {
        SplashActivity a = start();
        click(a, R.id.img_feedback);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Feedback is started for a result, with request code 108.
        assertEquals(108, r.requestCode);
        assertEquals(Intent.ACTION_SEND, r.intent.getAction());
        assertEquals("support@example.com", r.intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback for Android " + a.getString(R.string.app_name) + " downloaded from Google Play Store",
                r.intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Opens the menu and picks its item at the position. */
    private void menuItem(SplashActivity a, int position) {
        click(a, R.id.img_menu);
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup's content can be the ListView itself or a container holding it.
        ListView list = content instanceof ListView ? (ListView) content : findList((ViewGroup) content);
        // Builds the row view from the adapter and passes the position as the id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }

    private static ListView findList(ViewGroup group) {
        // Depth-first search that returns the first ListView found under the group, or null.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ListView) return (ListView) v;
            if (v instanceof ViewGroup && findList((ViewGroup) v) != null) return findList((ViewGroup) v);
        }
        return null;
    }

    @Test
    public void menuItemsDoTheirWork() {
        SplashActivity a = start();
        // A 1x1 bitmap under key "k" shows whether the memory cache gets cleared.
        ImageLoader.getInstance().getMemoryCache().put("k", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        menuItem(a, 0);
        // Position 0 opens the publisher search, 1 shares and 2 clears the cache, which toasts,
        // empties the memory cache and dates the cleanup today.
        assertEquals("market://search?q=pub:HD%20Fashion", shadowOf(a).getNextStartedActivity().getDataString());
        menuItem(a, 1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        menuItem(a, 2);
        assertEquals(a.getString(R.string.message_cache_cleared), ShadowToast.getTextOfLatestToast());
        assertNull(ImageLoader.getInstance().getMemoryCache().get("k"));
        assertEquals(daysAgo(0), AppUtils.getString(app, "last_user_update", ""));
        // Notifications: "On" is checked while send_push holds its default; "Off" stores false.
        menuItem(a, 3);
        ListView choices = ((AlertDialog) dialog()).getListView();
        // Position 1 is "On" and position 0 is "Off".
        assertEquals(1, choices.getCheckedItemPosition());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        assertFalse(AppUtils.getBoolean(app, "send_push", true));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void watchVideoShowsTheMinutesAndTheUnfilledAdHidesTheButton() {
        // The stored reply switches the video button on, and its age of 1000 ms keeps it current.
        stored(REPLY, 1000);
        AppUtils.putLong(app, "rewarded_video_ad_impressions_interval", 600000L);
        AppUtils.putLong(app, "rewarded_video_ad_impressions_interval_temp", 600000L);
        SplashActivity a = start();
        View video = a.findViewById(R.id.img_video_ads);
        assertEquals(View.VISIBLE, video.getVisibility());
        click(a, R.id.img_video_ads);
        AlertDialog d = (AlertDialog) dialog();
        // The two interval values stored above lead to a message that names 20 minutes.
        assertTrue(message(d).contains(" 20 minutes"));
        press(d, AlertDialog.BUTTON_POSITIVE);
        // No ad fills here, so the positive button toasts, hides the video button and closes the
        // dialog.
        assertEquals(a.getString(R.string.msg_no_video_desc), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, video.getVisibility());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void privacyPolicyOpensThePolicyPage() {
        SplashActivity a = start();
        click(a, R.id.txt_privacy_policy);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), r.intent.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, r.intent).setup().get();
        // The policy page is loaded from the local test host.
        assertEquals("http://127.0.0.1:8765/privacy_policy.html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void moreAppsItemOpensStoreOrLaunchesAndNeedsTheNetwork() {
        // Only "com.example.b" is installed and resolvable to a launcher activity, so its row
        // launches the app while "com.example.a" goes to its store page.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.b";
        shadowOf(app.getPackageManager()).installPackage(installed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.b";
        launcher.activityInfo.name = "com.example.b.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.b"), launcher);
        stored(REPLY, 1000);
        SplashActivity a = start();
        // Lets the list lay out so view holders exist for positions 0 and 1.
        idle(50);
        moreApps(a).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("market://details?id=com.example.a", shadowOf(a).getNextStartedActivity().getDataString());
        moreApps(a).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(new ComponentName("com.example.b", "com.example.b.Main"),
                shadowOf(a).getNextStartedActivity().getComponent());
        // Offline, a click on an item starts nothing and shows the connection alert instead.
        offline();
        moreApps(a).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.msg_connection_not_available), message(dialog()));
    }

    @Test
    public void backFirstToastsAndASecondPressWithinThreeSecondsFinishes() {
        SplashActivity a = start();
        ClickThrottle.start(0); // the window is app-wide (static): begin with a closed one
        a.onBackPressed();
        assertEquals(a.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // 3100 ms after the first press the three-second window has closed, so this press only
        // toasts again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3100));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // 2900 ms later the window opened by the second press is still open, so this press
        // finishes with RESULT_OK.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void firstStartOfAVersionClearsMetaDataTokenStoreAndImageCaches() {
        // No update-check flag is stored, so start() is this version's first start.
        put("meta_data", "{}");
        put(Constants.FCM_TOKEN, "token");
        new CacheCleaner(app).addPath("11", "stickers/11/a.png");
        ImageLoader loader = ImageLoader.getInstance();
        loader.getMemoryCache().put("k", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        String uri = "http://127.0.0.1:1/a.png";
        // One byte saved to the disk cache under the uri, which must be gone afterwards.
        assertTrue(saveToDisk(loader, uri));
        start();
        assertEquals("", AppUtils.getString(app, "meta_data", null));
        assertEquals("", AppUtils.getString(app, Constants.FCM_TOKEN, null));
        assertTrue(new CacheCleaner(app).getPaths("11").isEmpty());
        assertNull(loader.getMemoryCache().get("k"));
        File cached = loader.getDiskCache().get(uri);
        // Passes whether the cache returns no file or a file that no longer exists.
        assertTrue(cached == null || !cached.exists());
        assertEquals(daysAgo(0), AppUtils.getString(app, "last_user_update", ""));
    }

    private static boolean saveToDisk(ImageLoader loader, String uri) {
        try {
            return loader.getDiskCache().save(uri, new ByteArrayInputStream(new byte[]{1}), null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- the rules the home screen rests on ----

    @Test
    public void laterStartsCleanOnlyAfterMoreThanClearDataCountDays() {
        // A later start of this version: the token must survive every cleanup, as the last
        // assertion checks.
        AppUtils.putBoolean(app, Constants.KEY_UPDATE_CHECK + AppUtils.getAppVersion(app), false);
        put(Constants.FCM_TOKEN, "token");
        CacheCleaner store = new CacheCleaner(app);
        // {days since the last cleanup (-1: never), stored clear_data_count (0: default 2), cleaned}
        int[][] cases = {{2, 0, 0}, {3, 0, 1}, {-1, 0, 1}, {3, 5, 0}, {6, 5, 1}};
        for (int[] c : cases) {
            // The path is added again on every pass because a cleanup empties the store.
            store.addPath("11", "a");
            put("last_user_update", c[0] < 0 ? null : daysAgo(c[0]));
            // The stored count is never reset, so rows with the default count must come before the
            // rows that store 5.
            if (c[1] > 0) AppUtils.putInt(app, "clear_data_count", c[1]);
            // create() alone is enough, since the cleanup runs during creation.
            Robolectric.buildActivity(SplashActivity.class).create();
            String days = c[0] + " days, count " + c[1];
            assertEquals(days, c[2] == 1, store.getPaths("11").isEmpty());
            // A cleanup dates "last_user_update" today; without one the date keeps its seeded
            // value.
            assertEquals(days, c[2] == 1 ? daysAgo(0) : daysAgo(c[0]), AppUtils.getString(app, "last_user_update", ""));
        }
        assertEquals("token", AppUtils.getString(app, Constants.FCM_TOKEN, ""));
    }

    @Test
    public void storedReplyIsShownAtOnceOnlyWithinTheRefreshInterval() {
        stored(REPLY, 1000);
        // A reply 1000 ms old is inside the one-hour interval, so its two apps are shown at
        // creation.
        assertEquals(2, moreApps(start()).getAdapter().getItemCount());
        // Older than the interval (1 h by default, or as stored), or dated ahead (clock changed):
        // a fresh load is scheduled instead of showing the stored reply.
        stored(REPLY, 3600000L);
        // An age of a full hour already counts as outside the interval.
        assertEquals(0, moreApps(start()).getAdapter().getItemCount());
        stored(REPLY, -60000L);
        assertEquals(0, moreApps(start()).getAdapter().getItemCount());
        // A stored interval of ten minutes replaces the default, so 700000 ms is too old.
        AppUtils.putLong(app, "last_update_data_interval", 600000L);
        stored(REPLY, 700000L);
        assertEquals(0, moreApps(start()).getAdapter().getItemCount());
    }

    @Test
    public void storedReplyAskingForANewerVersionShowsTheUpdateDialog() {
        // The stored reply asks for one version above the installed one.
        stored("{\"statuscode\":1,\"app_version\":" + (AppUtils.getAppVersion(app) + 1) + "}", 1000);
        SplashActivity a = start();
        AlertDialog d = (AlertDialog) dialog();
        assertTrue(d.isShowing());
        // The update dialog cannot be cancelled; its positive button opens the store page.
        assertFalse(shadowOf(d).isCancelable());
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + PKG, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void storedReplyThatDoesNotParseKeepsTheSettingsStoredBefore() {
        // Not JSON, so the values stored before stay: the video flag keeps the button visible,
        // meta_data is unchanged and no dialog appears.
        stored("<html>not json</html>", 1000);
        put("meta_data", "{\"x\":1}");
        AppUtils.putInt(app, "add_data", 4);
        AppUtils.putBoolean(app, "check_google_rewarded_video_ad", true);
        SplashActivity a = start();
        assertEquals(0, moreApps(a).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_video_ads).getVisibility());
        assertEquals("{\"x\":1}", AppUtils.getString(app, "meta_data", ""));
        assertNull(dialog());
    }

    @Test
    public void serverReplyThatDoesNotParseStoresNothing() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbage.createContext("/", ex -> {
            byte[] body = "<html>busy</html>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            hits.incrementAndGet();
        });
        garbage.start();
        try {
            SplashActivity a = start();
            // Points the static base URL at the local server after creation; the load still runs
            // later from the looper, so it reaches this server.
            Field baseUrl = ApiConfig.class.getDeclaredField("baseUrl");
            baseUrl.setAccessible(true);
            baseUrl.set(null, "http://127.0.0.1:" + garbage.getAddress().getPort() + "/");
            // The progress shown for a first load is hidden again once the reply is handled.
            assertTrue(TestSupport.idleUntil(() -> hits.get() > 0 && dialog() != null && !dialog().isShowing()));
            // Neither the reply nor its fetch time is stored.
            assertEquals("", AppUtils.getString(app, "last_responce_data", ""));
            assertEquals("", AppUtils.getString(app, "last_responce_update_date", ""));
            assertEquals(0, moreApps(a).getAdapter().getItemCount());
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            garbage.stop(0);
        }
    }

    @Test
    public void offlineWithNothingStoredBlocksAndTheButtonsThatNeedTheNetworkAlert() {
        offline();
        SplashActivity a = start();
        // Gives the scheduled load time to run and show its blocking dialog.
        idle(200);
        AlertDialog blocking = (AlertDialog) dialog();
        assertTrue(blocking.isShowing());
        assertFalse(shadowOf(blocking).isCancelable());
        assertEquals(a.getString(R.string.msg_connection_not_available), message(blocking));
        press(blocking, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the wireless settings for a result.
        IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
        // Removes the plain-start record of that same intent so the later assertNull checks are
        // not fooled.
        shadowOf(a).getNextStartedActivity(); // the same start, as a plain one
        // Back from the settings, still offline: the load runs again and blocks again.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Gives the rerun load time to show a new blocking dialog.
        idle(1100);
        assertNotSame(blocking, dialog());
        assertTrue(dialog().isShowing());
        for (int id : new int[]{R.id.img_rate, R.id.img_share, R.id.img_feedback}) {
            // Each of these buttons shows a cancelable connection alert and starts nothing.
            click(a, id);
            assertTrue(shadowOf(dialog()).isCancelable());
            assertEquals(a.getString(R.string.msg_connection_not_available), message(dialog()));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void offlineWithAStoredReplyShowsItWithoutTheVideoButton() {
        // A stored reply with no fetch time; offline, its apps are still listed while the video
        // button stays hidden and no dialog appears.
        put("last_responce_data", REPLY);
        offline();
        SplashActivity a = start();
        idle(200);
        assertEquals(2, moreApps(a).getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.img_video_ads).getVisibility());
        assertNull(dialog());
    }
}
