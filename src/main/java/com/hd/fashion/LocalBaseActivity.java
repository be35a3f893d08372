/*
 * Gives the app's screens one base for showing fragments, running actions behind an interstitial,
 * posting tracking events, checking permissions and sharing a saved image. Several public methods
 * only forward to another one, such as runWithAd to runAction, and trackEvent and sendEvent to
 * logEvent and then requestAppDataTracking. Sharing has two steps: shareImage lists the apps that
 * accept an image in a dialog, and picking one calls shareImageToApp. That method needs a network,
 * runs behind runAction, has the media scanner index the file and then, on the UI thread, builds
 * the intent for the chosen package. The interstitial, banner and tracking client are each made on
 * first use, and pendingAction is what links a shown interstitial to its close.
 */
package com.hd.fashion;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.AppDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.hd.fashion.adapter.ShareAppsAdapter;
import com.hd.fashion.api.ApiConfig;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Constants;
import com.hd.fashion.util.Logger;
import com.hd.fashion.util.ScreenUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It holds what they share: the registered activity that getActivity()
 * returns, a main-thread handler, the alert helper, the permission check and request, event
 * tracking, the ads, and the image share used by the editor, album and ideas screens.
 */
public class LocalBaseActivity extends AppCompatActivity {
    /**
     * Tag for every log line written by this base.
     */
    private String logTag = LocalBaseActivity.class.getSimpleName();
    /**
     * The helper the share flow uses for its alerts and messages; it is separate from alertHelper.
     */
    private DialogHelper dialogHelper = new DialogHelper();
    /**
     * Bound to the main looper, so whatever it runs may touch views and dialogs.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Left for subclasses; none of the methods here use this instance.
     */
    protected DialogHelper alertHelper = new DialogHelper();
    /**
     * Stays null until attachActivity or registerActivity runs, and shareImageToApp passes it to
     * the network check and to the alert.
     */
    private Activity activity;
    /**
     * One client, made on the first tracking call and reused by every later post.
     */
    private AsyncHttpClient trackingClient;
    private AdView bannerAd;
    /**
     * Null until initBaseComponents or loadInterstitialAd runs, which is why runAction checks for
     * null before asking whether an ad is loaded.
     */
    private InterstitialAd interstitialAd;
    /**
     * The action that waits for a shown interstitial to close.
     */
    private Runnable pendingAction;

    /**
     * Registers the screen that getActivity() returns. Each screen calls it (or registerActivity)
     * right after setContentView, before its first getActivity().
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    public void registerActivity(Activity activity) {
        attachActivity(activity);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Runs the action behind an interstitial: a loaded one is shown first and the action runs when
     * it closes; otherwise the action runs at once. The placement tells where the call comes from
     * (0 share, 1 opening a screen, 2 a picked result). No ad is ever filled here, so the action
     * always runs at once.
     */
    public void runAction(Runnable action, int placement) {
        // An ad that is still loading or has failed to load reports false for isLoaded, so the
        // action runs at once instead of waiting for a close that will never come.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            Logger.debug(logTag, "interstitial before placement " + placement);
            // Stored before show so that onAdClosed can find the action and run it.
            pendingAction = action;
            interstitialAd.show();
        } else {
            action.run();
        }
    }

    public void runWithAd(Runnable action, int placement) {
        runAction(action, placement);
    }

    public AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Makes the interstitial that runAction shows. Closing it runs the waiting action and asks for
     * the next one.
     */
    public void initBaseComponents() {
        // Each call makes a new ad object with a new listener; the old object and any request it
        // had in flight are dropped.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.debug(logTag, "interstitial not loaded, error " + errorCode);
            }

            @Override
            public void onAdClosed() {
                // Read and cleared before running, so that one close runs the waiting action
                // exactly once.
                Runnable action = pendingAction;
                pendingAction = null;
                if (action != null) {
                    action.run();
                }
                // Asks for the next ad at once, so a later runAction can show it without an extra
                // load step.
                interstitialAd.loadAd(buildAdRequest());
            }
        });
    }

    public void loadInterstitialAd() {
        // Makes the interstitial on the first call, so loadAd is never called on null.
        if (interstitialAd == null) {
            initBaseComponents();
        }
        // Every call starts another request, even when an ad is already loaded.
        interstitialAd.loadAd(buildAdRequest());
    }

    public void loadBaseContent() {
        loadInterstitialAd();
    }

    /**
     * A filled banner goes at the bottom of the screen, once; loadAppData may call this several
     * times.
     */
    public void loadBannerAd() {
        // The AdView and its listener are made only once; later calls reuse them and only send a
        // fresh request.
        if (bannerAd == null) {
            bannerAd = new AdView(this);
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // onAdLoaded can fire again on each refill; the parent check means the view is
                    // added to the layout only once, over the existing content at the bottom
                    // centre.
                    if (bannerAd.getParent() == null) {
                        addContentView(bannerAd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.debug(logTag, "banner not loaded, error " + errorCode);
                }
            });
        }
        bannerAd.loadAd(buildAdRequest());
    }

    /**
     * True only when every permission in Constants.PERMISSIONS is granted.
     */
    public boolean hasPermissions() {
        // Stops at the first permission that is missing; an empty PERMISSIONS array gives true.
        for (String permission : Constants.PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean isPermissionGranted() {
        return hasPermissions();
    }

    /**
     * Asks for Constants.PERMISSIONS; the request code comes back in onRequestPermissionsResult.
     */
    public void askPermissions(int requestCode) {
        // The answer is delivered to this activity's onRequestPermissionsResult together with the
        // code passed in here.
        ActivityCompat.requestPermissions(this, Constants.PERMISSIONS, requestCode);
    }

    /**
     * The editor's request, made for picking from the gallery.
     */
    public void requestAppPermissions(String[] permissions) {
        // Always uses the gallery request code, whatever permissions the caller passes in.
        ActivityCompat.requestPermissions(this, permissions, Constants.PERMISSION_GALLERY);
    }

    /**
     * Posts an event and its value to the API server's tracking endpoint. The reply is only
     * logged.
     */
    public void requestAppDataTracking(String event, String value) {
        // Sent as the form fields "event" and "value".
        RequestParams params = new RequestParams();
        params.put("event", event);
        params.put("value", value);
        if (trackingClient == null) {
            trackingClient = new AsyncHttpClient();
        }
        // The post is asynchronous and this method returns at once; a failure is only logged and
        // is never retried.
        trackingClient.post(this, ApiConfig.getTrackingUrl(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.debug(logTag, "tracked " + event + ": " + value);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.debug(logTag, "tracking failed for " + event + ": " + error);
            }
        });
    }

    /**
     * Analytics events are tracked like the ad events.
     */
    public void logEvent(String event, String value) {
        requestAppDataTracking(event, value);
    }

    public void trackEvent(String event, String value) {
        logEvent(event, value);
    }

    public void sendEvent(String event, String value) {
        logEvent(event, value);
    }

    /**
     * Tracks the screen reached once "mobile_level_achieved" is set, under that name.
     */
    public void onLevelAchieved(String screen) {
        // Always uses the fixed event name, with the screen name as its value.
        requestAppDataTracking("mobile_level_achieved", screen);
    }

    public void trackScreen(String screen) {
        onLevelAchieved(screen);
    }

    /**
     * Shows the fragment in this screen's fragment_container. The first one is the screen's own
     * content; each later one goes on the back stack, so back returns to the one before.
     */
    void openFragment(Fragment fragment, String tag, Bundle arguments) {
        // Arguments are set only when given; with null, the fragment keeps any arguments it
        // already has.
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        // The container is checked before this replace is committed, so the first fragment of the
        // screen stays off the back stack, and back from it leaves the activity instead of showing
        // an empty container.
        if (manager.findFragmentById(R.id.fragment_container) != null) {
            transaction.addToBackStack(tag);
        }
        // commit runs the change on a later pass of the main loop; calling this after the
        // activity's state has been saved throws IllegalStateException.
        transaction.commit();
    }

    /**
     * Goes straight to the chosen package and skips the app-list dialog.
     */
    public void shareImageTo(Activity context, String filePath, String packageName) {
        shareImageToApp(context, filePath, packageName);
    }

    public void shareImageWithApp(Activity context, String filePath, String packageName) {
        shareImageToApp(context, filePath, packageName);
    }

    public void shareImage(final Activity context, final String filePath) {
        // The extension is whatever follows the last dot, for example "/pics/a.jpg" gives ".jpg",
        // then "jpg", then the type "image/jpg". The path must contain a dot, because lastIndexOf
        // returns -1 otherwise and substring then throws.
        String str_extension = filePath
                .substring(filePath.lastIndexOf("."));
        str_extension = str_extension.replace(".", "");
        Log.e(this.logTag, "picUri extension : " + str_extension);
        // This intent is never started; it is only used to find the apps that accept an image of
        // this type.
        Intent share = new Intent("android.intent.action.SEND");
        Uri screenshotUri = Uri.fromFile(new File(filePath));
        share.putExtra("android.intent.extra.STREAM", screenshotUri);
        share.putExtra("android.intent.extra.TEXT", context.getString(R.string.app_name));
        share.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.app_name));
        share.setType("image/" + str_extension);
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION.
        share.addFlags(1);
        final PackageManager packageManager = context.getPackageManager();
        final ArrayList<AppDetails> appList = new ArrayList<>();
        // Each matching activity becomes one row, so an app with two share activities is listed
        // twice under the same package.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(share, 0);
        for (int l = 0; l < list.size(); l++) {
            AppDetails objShareAppsBeans = new AppDetails();
            objShareAppsBeans.packagename = list.get(l).activityInfo.packageName;
            objShareAppsBeans.app_name = (String) list.get(l).loadLabel(
                    context.getPackageManager());
            objShareAppsBeans.drawable = list.get(l).loadIcon(
                    context.getPackageManager());
            appList.add(objShareAppsBeans);
        }
        final Dialog dialog = new Dialog(context);
        Window window = dialog.getWindow();
        // Feature 1 is FEATURE_NO_TITLE; it must be requested before setContentView adds content
        // to the dialog.
        dialog.requestWindowFeature(1);
        // When the dialog has no window, nothing is shown and the call does nothing.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.list_default_share_apps);
            ((TextView) window.findViewById(R.id.dialogtitle))
                    .setText(R.string.lbl_share_image_via);
            RecyclerView lv = (RecyclerView) window
                    .findViewById(R.id.list_share_apps);
            lv.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            lv.setHasFixedSize(true);
            final ShareAppsAdapter customAdapter = new ShareAppsAdapter();
            lv.setAdapter(customAdapter);
            customAdapter.setItems(appList);
            customAdapter
                    .setOnItemClickListener(item -> {
                        shareImageToApp(context, filePath, item.packagename);
                        dialog.dismiss();
                    });
            // Empties the list and detaches the adapter when the dialog goes away; any exception
            // is only printed.
            dialog.setOnDismissListener(dialog1 -> {
                try {
                    appList.clear();
                    customAdapter.notifyDataSetChanged();
                    lv.removeAllViews();
                    lv.setAdapter(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // The size is set after show, starting from a copy of the window's current attributes
            // so that only width and height change, for example a 1080 x 1920 display gives 972 x
            // 1728.
            dialog.show();
            DisplayMetrics mMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
            int mDeviceWidth = mMetrics.widthPixels;
            int mDeviceHeight = mMetrics.heightPixels;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());
            lp.width = (int) (((float) mDeviceWidth) * .90f);
            lp.height =  (int) (((float) mDeviceHeight) * .90f);
            window.setAttributes(lp);
        }
    }

    public void shareImageToApp(final Activity context, final String filePath, final String packageName) {
        // When offline, the method returns before runAction, so no ad is shown and no scan starts;
        // getActivity must already be attached for this check.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            this.dialogHelper.showAlert(getActivity(),
                    getString(R.string.title_connection),
                    getString(R.string.msg_connection_not_available), false);
            return;
        }
        // Placement 0 marks the call as a share for runAction.
        runAction(() -> {
            try {
                File picFile = new File(filePath);
                // A path that is not an existing file does nothing and shows no message.
                if (picFile.isFile()) {
                    // A null type array lets the scanner infer the type from the extension. Its
                    // callback gives the content Uri that the share intents below use in place of
                    // a file Uri.
                    MediaScannerConnection.scanFile(context,
                            new String[] { picFile.toString() },
                            (String[]) null,
                            (picPath, picUri) -> {
                                try {
                                    // The scan callback does not arrive on the main thread, so the
                                    // intents and messages are posted to the UI thread.
                                    context.runOnUiThread(() -> {
                                        Logger.debug(logTag, "picUri : " + picUri);
                                        Logger.debug(logTag, "picPath : " + picPath);
                                        String str_extension = picPath
                                                .substring(picPath.lastIndexOf("."));
                                        str_extension = str_extension.replace(".", "");
                                        Logger.debug(logTag, "picUri extension : " + str_extension);
                                        // The pseudo-package "set_wallpaper", matched ignoring
                                        // case, selects the attach-data path instead of a share.
                                        if (packageName != null && packageName.length() != 0 && packageName.equalsIgnoreCase("set_wallpaper")) {
                                            try {
                                                Intent intent = new Intent(
                                                        "android.intent.action.ATTACH_DATA");
                                                intent.addCategory("android.intent.category.DEFAULT");
                                                intent.setDataAndType(picUri, "image/" + str_extension);
                                                intent.putExtra("mimeType", "image/"
                                                        + str_extension);
                                                Intent chooser = Intent.createChooser(intent,
                                                        "Set as:");
                                                if ((getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY)
                                                        .size() > 0 ? true : false)) {
                                                    // The result comes back to the passed activity's
                                                    // onActivityResult with REQUEST_SHARE, the same code
                                                    // as every other branch here.
                                                    context.startActivityForResult(chooser, Constants.REQUEST_SHARE);
                                                } else {
                                                    // Falls back to plain viewing when the set-as
                                                    // chooser resolves to nothing.
                                                    Intent openChooser = new Intent();
                                                    openChooser
                                                            .setAction("android.intent.action.VIEW");
                                                    openChooser.setDataAndType(picUri, "image/"
                                                            + str_extension);
                                                    context.startActivityForResult(openChooser,
                                                            Constants.REQUEST_SHARE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                // Every non-null package except "com.whatsapp" gets
                                                // the caption copied to the clipboard. An empty
                                                // string also passes this test, so it gets the
                                                // caption copied even though it then takes the view
                                                // path below.
                                                if (packageName != null && !packageName.equalsIgnoreCase("com.whatsapp")) {
                                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                                    ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), ScreenUtils.getShareCaption(context));
                                                    clipboard.setPrimaryClip(clip);
                                                    dialogHelper.showMessage((Context) context,
                                                            context.getString(R.string.msg_caption_copied));
                                                }
                                            } catch (Exception e) {
                                                Logger.logException(e);
                                            }

                                            if (packageName != null
                                                    && packageName.length() != 0) {
                                                // Packages starting with "com.facebook" get
                                                // SEND_MULTIPLE with a one-item stream list and no
                                                // text extra, so for them the caption reaches the
                                                // user only through the clipboard.
                                                if (packageName.startsWith("com.facebook")) {
                                                    try {
                                                        ArrayList<Uri> uris = new ArrayList<>();
                                                        uris.add(picUri);
                                                        Intent sharingIntent = new Intent("android.intent.action.SEND_MULTIPLE");
                                                        sharingIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                                                        sharingIntent.setType("image/" + str_extension);
                                                        sharingIntent.addFlags(1);
                                                        // setPackage limits the send to that app; if it
                                                        // cannot take the intent, startActivityForResult
                                                        // throws, and the catch below only prints the
                                                        // exception.
                                                        sharingIntent.setPackage(packageName);
                                                        context.startActivityForResult(sharingIntent, Constants.REQUEST_SHARE);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        Intent sharingIntent = new Intent("android.intent.action.SEND");
                                                        sharingIntent.putExtra("android.intent.extra.STREAM", picUri);
                                                        // The caption also goes in as text, which is how
                                                        // "com.whatsapp" receives it, since that package
                                                        // skipped the clipboard.
                                                        sharingIntent.putExtra("android.intent.extra.TEXT", ScreenUtils.getShareCaption(context));
                                                        sharingIntent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.app_name));
                                                        sharingIntent.setType("image/" + str_extension);
                                                        sharingIntent.addFlags(1);
                                                        sharingIntent.setPackage(packageName);
                                                        context.startActivityForResult(sharingIntent, Constants.REQUEST_SHARE);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                // A null or empty package only opens the image in a
                                                // viewer, with no caption attached.
                                                try {
                                                    Intent openChooser = new Intent();
                                                    openChooser
                                                            .setAction("android.intent.action.VIEW");
                                                    openChooser.setDataAndType(picUri, "image/"
                                                            + str_extension);
                                                    context.startActivityForResult(openChooser,
                                                            Constants.REQUEST_SHARE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Logger.logException(e);
                                    // Failures that happen while posting the work to the UI thread
                                    // are reported here as a load failure.
                                    dialogHelper.showMessage((Context) context,
                                            context.getString(R.string.msg_fail_to_load_image));
                                }
                            });
                }
            } catch (Exception e) {
                // Failures while checking the file or starting the scan are shown with the same
                // load-failure message.
                Logger.logException(e);
                dialogHelper.showMessage((Context) context,
                        context.getString(R.string.msg_fail_to_load_image));
            }
        }, 0);
    }
}
