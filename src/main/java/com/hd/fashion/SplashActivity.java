/*
 * Runs the app's home screen: it shows the action buttons, a horizontal list of other apps and a
 * privacy-policy link, and sends each tap to an image picker, album, ideas, rating, sharing,
 * feedback, menu or rewarded-video flow. At startup, caches are cleared for each new app version
 * or after enough days have passed. Then either fresh cached app data is applied, or
 * dataLoadRunnable is scheduled. That runnable fetches an FCM token and posts a request whose JSON
 * reply is stored under last_responce_data and applied by loadAppData. The handler, alertDialog,
 * progressDialog, imageFile and rewardedVideoAd fields carry state between these callbacks, and
 * every button tap first cancels a pending data load and closes open dialogs.
 */
package com.hd.fashion;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.MoreAppData;
import com.android.objects.ResponseApp;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.hd.fashion.util.Constants;
import com.hd.fashion.util.Logger;
import com.hd.fashion.util.FileUtils;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.AppDataStore;
import com.hd.fashion.util.ScreenUtils;
import com.hd.fashion.util.ClickThrottle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hd.fashion.widget.ProgressDrawable;
import com.hd.fashion.adapter.MoreAppsAdapter;
import com.hd.fashion.config.AdIdProvider;
import com.hd.fashion.api.ApiConfig;
import com.hd.fashion.db.CacheCleaner;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Calls to handler, alertHelper, attachActivity, getActivity, logEvent, hasPermissions,
 * askPermissions, runWithAd, buildAdRequest and the banner and interstitial loaders are inherited
 * members of LocalBaseActivity, since none of them is declared here.
 */
public class SplashActivity extends LocalBaseActivity {
    private String TAG = "SplashActivity";
    /**
     * Holds the image to edit. captureImage sets it before the camera starts, onActivityResult may
     * replace it with a path resolved from the returned URI, and openEditor reads it, so all three
     * must agree on this one field.
     */
    private File imageFile;
    private ImageView imgLetsStart, imgMyWork, imgMyIdeas, imgRate, imgShare, imgFeedback, imgMenu;
    private ImageView imgVideoAds;

    /**
     * Built lazily by showProgress on the first request and then reused for every later show or
     * hide, so at most one progress dialog exists per activity.
     */
    private Dialog progressDialog;
    /**
     * Only one of the picker, frequency, rate or video dialogs is tracked at a time. Each builder
     * calls dismissDialog before replacing this reference, so the previous dialog is closed rather
     * than left open and unreachable.
     */
    private AlertDialog alertDialog;

    ImageLoader imageLoader;

    private MoreAppsAdapter moreAppsAdapter;
    private RecyclerView listMoreApps;
    /**
     * Refilled from AppDataStore on every loadAppData call and handed to the adapter; onDestroy
     * clears it before detaching the adapter.
     */
    private ArrayList<MoreAppData> moreAppDatas = new ArrayList<>();
    /**
     * Created on each load in loadRewardedVideo, and destroyed and set to null when the ad closes,
     * so isRewardedVideoReady returns false between plays until a new load finishes.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Kept as a field so that a newer app-data request, or onDestroy, can cancel the request still
     * in flight.
     */
    private AsyncHttpClient httpClient;

    /**
     * Sets up ads, the views and their listeners, and the more-apps list, then decides whether
     * cached app data is fresh enough to apply at once or whether a network refresh must be
     * scheduled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.init(this);
        setContentView(R.layout.activity_splash);
        attachActivity(this);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The maximum ad content rating is set before MobileAds.initialize, so every ad request
        // made afterwards carries it.
        RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration().toBuilder().setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T).build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        // The initialization callback only logs the adapter names; nothing in this class waits on
        // it.
        MobileAds.initialize(getActivity(), initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            String status = statusMap.keySet().toString();
            Logger.debug(TAG, "initializationStatus:" + status);
        });

        // A launch from a notification carries the notify_open extra; each such launch logs it and
        // records a Notification analytics event.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("notify_open")) {
            String notify_open = getIntent().getExtras().getString("notify_open");
            Logger.debug(TAG, "notify_open::" + notify_open);
            logEvent("notify_open", "Notification");
        }

        // checkAppUpdate runs before the freshness check below. On the first launch of a version
        // it empties FCM_TOKEN, which makes that check fail and forces a network refresh.
        checkAppUpdate();
        initImageLoader();

        imgLetsStart = findViewById(R.id.img_lets_start);
        imgMyWork = findViewById(R.id.img_my_work);
        imgMyIdeas = findViewById(R.id.img_my_ideas);
        imgRate = findViewById(R.id.img_rate);
        imgShare = findViewById(R.id.img_share);
        imgFeedback = findViewById(R.id.img_feedback);
        imgMenu = findViewById(R.id.img_menu);
        imgVideoAds = findViewById(R.id.img_video_ads);

        imgLetsStart.setOnClickListener(clickListener);
        imgMyWork.setOnClickListener(clickListener);
        imgMyIdeas.setOnClickListener(clickListener);
        imgRate.setOnClickListener(clickListener);
        imgShare.setOnClickListener(clickListener);
        imgFeedback.setOnClickListener(clickListener);
        imgVideoAds.setOnClickListener(clickListener);
        imgMenu.setOnClickListener(clickListener);

        listMoreApps = findViewById(R.id.list_more_apps);
        listMoreApps.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter receives the imageLoader field, so initImageLoader must already have run;
        // otherwise the adapter would be handed null.
        moreAppsAdapter = new MoreAppsAdapter(imageLoader);
        listMoreApps.setAdapter(moreAppsAdapter);
        // Each item view carries its MoreAppData as a tag. When offline, a non-blocking alert is
        // shown and nothing opens. Otherwise an installed app is launched and a missing one gets
        // its store page.
        moreAppsAdapter.setOnItemClickListener((position, view) -> {
            MoreAppData moreAppData = (MoreAppData) view.getTag();
            if (moreAppData != null) {
                if (!AppUtils.isNetworkAvailable(getActivity())) {

                    alertHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
                    return;
                }
                try {
                    if (!AppUtils.isAppInstalled(getActivity(), moreAppData.package_name))
                        ScreenUtils.openStorePage(getActivity(), moreAppData.package_name);
                    else
                        ScreenUtils.launchApp(getActivity(), moreAppData.package_name);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
        TextView txtPrivacyPolicy = findViewById(R.id.txt_privacy_policy);
        try {
            String data = getString(R.string.privacy_policy);
            SpannableString content = new SpannableString(data);
            // The underline spans the whole string, from index 0 to its length, so the entire
            // privacy text looks like a link.
            content.setSpan(new UnderlineSpan(), 0, data.length(), 0);
            txtPrivacyPolicy.setText(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        txtPrivacyPolicy.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("web_url", getString(R.string.privacy_policy_url));
                // Request code 108 is also used by sendFeedback. onActivityResult has no branch
                // for it, so returning here only dismisses progress and alerts.
                startActivityForResult(intent, 108);
            } catch (Exception e) {
                Logger.logException(e);
            }
        });
        // Cached data is reused only if both a stored response and a stored FCM token exist;
        // AppDataHandler records the response time only when a token was sent.
        if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0 && AppUtils.getString(getActivity(), Constants.FCM_TOKEN, "").length() != 0) {
            String last_update = AppUtils.getString(getActivity(), "last_responce_update_date", "0");
            String current_update = System.currentTimeMillis() + "";
            long elapsedMillis = AppUtils.getTimeDifference(last_update, current_update);
            Logger.debug(TAG, "last_update:" + last_update);
            Logger.debug(TAG, "current_update:" + current_update);
            Logger.debug(TAG, "hour_different:" + elapsedMillis);
            // Example with the default interval of 3600000 ms: an elapsed value of 1800000 applies
            // the cache straight away. A value of 4000000, or one at or below 0, schedules a
            // refresh instead.
            if (elapsedMillis < AppUtils.getLong(getActivity(), "last_update_data_interval", 3600000L) && elapsedMillis > 0) {
                loadAppData();
            } else {
                // Posting after 100 ms lets onCreate finish first, and calling removeCallbacks
                // beforehand keeps at most one load pending.
                handler.removeCallbacks(dataLoadRunnable);
                handler.postDelayed(dataLoadRunnable, 100);
            }
        } else {
            handler.removeCallbacks(dataLoadRunnable);
            handler.postDelayed(dataLoadRunnable, 100);
        }
    }

    /**
     * Only fetches the singleton ImageLoader; its configuration must happen elsewhere before this
     * point, and any exception leaves the field null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * One listener serves every home button and picks the action by comparing the clicked view
     * with each field.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancels a pending data load and closes progress, alerts and dialogs, so a scheduled
            // refresh or an old dialog cannot appear over the screen the tap opens.
            handler.removeCallbacks(dataLoadRunnable);
            try {
                showProgress(false);
                alertHelper.dismiss();
                dismissDialog();
            } catch (Exception e) {
                Logger.logException(e);
            }
            if (v == imgLetsStart) {
                showPhotoPickerDialog();
            } else if (v == imgMyWork) {
                openAlbum();
            } else if (v == imgMyIdeas) {
                openIdeas();
            } else if (v == imgRate) {
                rateApp();
            } else if (v == imgShare) {
                shareApp();
            } else if (v == imgFeedback) {
                sendFeedback();
            } else if (v == imgMenu) {
                showMenu(v);
            } else if (v == imgVideoAds) {
                showWatchVideoDialog();
            }
        }
    };

    /**
     * Set once a token attempt is settled: either a token was stored, or the single retry has
     * already been scheduled. Because it is never reset, the two-second retry happens at most
     * once.
     */
    boolean tokenReceived = false;
    /**
     * Runs on the handler. When online it starts token registration, which leads to the app-data
     * request. When offline it falls back to cached data, or shows a blocking connection alert if
     * nothing is cached.
     */
    Runnable dataLoadRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(dataLoadRunnable);
            Logger.debug(TAG, "FCM PackageName: " + getPackageName() + "\nToken : " + AppUtils.getString(getActivity(), Constants.FCM_TOKEN, ""));
            // trackInstallerStore is called here for its side effect as well, since it logs an
            // installer event the first time it runs.
            Logger.debug(TAG, "verifyInstallerId:" + trackInstallerStore(getActivity()));
            if (AppUtils.isNetworkAvailable(getActivity())) {
                registerFcmToken();
            } else {
                if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0) {
                    loadAppData();
                } else {
                    alertHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), true);
                }
            }
        }
    };


    /**
     * Ensures requestAppData is sent only once per activity, even though registerFcmToken can
     * complete twice because of the retry.
     */
    boolean appDataRequested = false;

    /**
     * Requests the instance ID asynchronously, and the completion listener decides the next step.
     * On success with a non-empty token, the token is saved under FCM_TOKEN. In every case, the
     * first completion sends the app-data request with whatever token is stored, which may be
     * empty.
     */
    private void registerFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                if (task.getException() != null) {
                    task.getException().printStackTrace();
                }
                Logger.debug(TAG, "getInstanceId failed");
            } else {
                if (task.getResult() != null) {
                    String token = task.getResult().getToken();
                    if (token.length() != 0) {
                        AppUtils.putString(getActivity(), Constants.FCM_TOKEN, token);
                        Logger.debug(TAG, "FCM PackageName: " + getPackageName() + "\nToken : " + AppUtils.getString(getActivity(), Constants.FCM_TOKEN, ""));
                        tokenReceived = true;
                    }
                }
            }
            try {
                // First completion without a token: the flag is set and the load is retried after
                // 2000 ms. That retry can store a token, but it sends no second request because
                // appDataRequested is already true.
                if (!tokenReceived) {
                    Log.e(TAG, "RegID not find.");
                    tokenReceived = true;
                    handler.removeCallbacks(dataLoadRunnable);
                    handler.postDelayed(dataLoadRunnable, 2000L);
                } else {
                    Log.e(TAG, "RegID try completed.");
                }
                if (!appDataRequested) {
                    appDataRequested = true;
                    requestAppData(AppUtils.getString(getActivity(), Constants.FCM_TOKEN, ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    //Show image upload option dialog
    private void showPhotoPickerDialog() {
        try {
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setCancelable(true);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_photo_picker, null);
            builder.setView(view);

            // Both options close the picker before acting, so the permission prompt or camera does
            // not open behind a visible dialog.
            view.findViewById(R.id.lnrcamera).setOnClickListener(v -> {
                dismissDialog();
                openCamera();
            });
            view.findViewById(R.id.lnrgallery).setOnClickListener(v -> {
                dismissDialog();
                openGallery();
            });

            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Item index 1 is checked when send_push is true, and index 0 when it is false. Picking index
     * 0 stores false; any other index stores true. Choosing an item also closes the dialog.
     */
    private void showFrequencyDialog() {
        try {
            dismissDialog();
            int checkedItem = AppUtils.getBoolean(getActivity(), "send_push", true) ? 1 : 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(R.string.title_freq_notification);
            builder.setCancelable(true);
            builder.setSingleChoiceItems(R.array.freq_notification, checkedItem, (dialog, which) -> {
                if (which == 0) {
                    AppUtils.putBoolean(getActivity(), "send_push", false);
                } else {
                    AppUtils.putBoolean(getActivity(), "send_push", true);
                }
                dismissDialog();
            });
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Dismisses the dialog if it is showing, then cancels it and clears the reference, so a second
     * call does nothing.
     */
    private void dismissDialog() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Every returning activity first clears progress and alerts; only codes 212 and 222 lead to
     * further work.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            showProgress(false);
            alertHelper.dismiss();
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Request code 212 (network settings, opened from a blocking alert) schedules the data load
        // again after 1000 ms.
        if (requestCode == 212) {
            handler.removeCallbacks(dataLoadRunnable);
            handler.postDelayed(dataLoadRunnable, 1000L);
        } else if (requestCode == 222 && resultCode == RESULT_OK) {
            // If the expected file is missing, the returned data URI is resolved to a filesystem
            // path through FileUtils, and that path becomes the image. An empty or null path
            // leaves imageFile as it was.
            if (imageFile == null || !imageFile.exists()) {
                if (data != null && data.getData() != null) {
                    Uri fileUri = data.getData();
                    Logger.debug(TAG, "fileUri Temp : " + fileUri.getPath());
                    String new_path = FileUtils.getPath(getActivity(), fileUri);
                    if (new_path != null && new_path.length() != 0) {
                        imageFile = new File(new_path);
                        Logger.debug(TAG, "fileUri : " + imageFile.getAbsolutePath());
                    }
                }
            }
            // Called whether or not the fallback found a file; openEditor itself shows a toast
            // when no readable file exists.
            openEditor();
        }
    }

    /**
     * Without permissions it asks for them with PERMISSION_CAMERA. onRequestPermissionsResult then
     * calls this method again, and the check is repeated.
     */
    public void openCamera() {
        if (!hasPermissions()) {
            askPermissions(Constants.PERMISSION_CAMERA);
        } else {
            captureImage();
        }
    }

    // Capturing Camera Image will lauch camera app requrest image capture
    public void captureImage() {
        try {
            Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera_intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            camera_intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            // The output file is created before the intent is sent, so its path is already in
            // imageFile when the result arrives.
            imageFile = AppUtils.createImageFile(getActivity());
            // From API 24 on, a file URI must not leave the app, so a FileProvider content URI
            // under the packageName.provider authority is passed; older versions get Uri.fromFile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Logger.debug(TAG, "SDK >= N 24");
                Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", imageFile);
                camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                Logger.debug(TAG, "SDK: " + Build.VERSION.SDK_INT);
                camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }
            startActivityForResult(camera_intent, 222);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * After the permission check, MainActivity is opened with request code 9824 and no image_path
     * extra, unlike openEditor.
     */
    public void openGallery() {
        if (!hasPermissions()) {
            askPermissions(Constants.PERMISSION_GALLERY);
        } else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivityForResult(intent, 9824);
        }
    }

    /**
     * Same permission-then-act pattern as openCamera. The launch is wrapped in runWithAd, and the
     * request code is Constants.REQUEST_ALBUM.
     */
    public void openAlbum() {
        if (!hasPermissions()) {
            askPermissions(Constants.PERMISSION_ALBUM);
        } else {
            try {
                runWithAd(() -> {
                    Intent intent = new Intent(getActivity(), AlbumActivity.class);
                    startActivityForResult(intent, Constants.REQUEST_ALBUM);
                }, 1);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    public void openIdeas() {
        if (!hasPermissions()) {
            askPermissions(Constants.PERMISSION_IDEAS);
        } else {
            runWithAd(() -> {
                Intent intent = new Intent(getActivity(), IdeasActivity.class);
                startActivityForResult(intent, Constants.REQUEST_IDEAS);
            }, 1);
        }
    }

    /**
     * Passes the same absolute path as both image_path and crop_path, and reuses request code
     * 9824. If the file is null or missing, only a toast is shown.
     */
    public void openEditor() {
        if (imageFile != null && imageFile.exists()) {
            String filePath = imageFile.getAbsolutePath();
            Logger.debug(TAG, "file_path::" + filePath);
            runWithAd(() -> {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("image_path", filePath);
                intent.putExtra("crop_path", filePath);
                startActivityForResult(intent, 9824);
            }, 1);

        } else {
            alertHelper.showToast(getActivity(), getString(R.string.msg_picture_not_exist_in_memory_card));
        }
    }

    /**
     * Rating needs a connection; when offline a non-blocking alert is shown instead of the dialog.
     */
    public void rateApp() {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                alertHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
                return;
            }
            showRateDialog();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void shareApp() {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                alertHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
                return;
            }
            ScreenUtils.shareAppLink(getActivity());
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void sendFeedback() {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                alertHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
                return;
            }

            // The subject combines ScreenUtils.feedbackPrefix, the app name and a fixed store
            // label, for example Feedback for prefix AppName downloaded from plus that label.
            String subject = "Feedback for " + ScreenUtils.feedbackPrefix + " " + getString(R.string.app_name) +
                    " downloaded from ";
            subject += "Google Play Store";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_address)});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            final PackageManager pm = getPackageManager();
            final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
            ResolveInfo best = null;
            // Every resolver is checked and the last match wins: one whose package name ends in
            // .gm or whose class name contains the checked substring. With no match, the system
            // chooser decides.
            for (final ResolveInfo info : matches)
                if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            if (best != null)
                intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
            startActivityForResult(intent, 108);

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Clears the image loader's memory and disk caches and stamps today's date in dd-MM-yyyy under
     * last_user_update, which restarts the day count used by checkAppUpdate.
     */
    public void clearCache() {
        try {
            ImageLoader loader = ImageLoader.getInstance();
            if (loader != null) {
                loader.clearMemoryCache();
                loader.clearDiskCache();
                loader.clearDiscCache();
                AppUtils.putString(getApplicationContext(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
            }
            alertHelper.showToast(getActivity(), getString(R.string.message_cache_cleared));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The rate dialog cannot be dismissed by back or outside taps, only by one of its two buttons.
     * The title and message are formatted with the app name.
     */
    public void showRateDialog() {
        try {
            dismissDialog();
            String appName = getString(R.string.app_name);
            String title = String.format(getString(R.string.title_rate_us), appName);
            String msg = String.format(getString(R.string.msg_rate_us_desc), appName);

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_rate_us, (dialog, id) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ScreenUtils.openStoreRating(getActivity());
                } catch (Exception e) {
                    Logger.logException(e);
                }
            });
            builder.setNegativeButton(R.string.btn_remind_later, (dialog, id) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                } catch (Exception e) {
                    Logger.logException(e);
                }
            });

            alertDialog = builder.create();
            alertDialog.show();
            // Button colors are set after show, because AlertDialog creates its buttons only when
            // shown and getButton returns null before that.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_theme_system));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The promised time is the sum of the stored temp and base intervals in milliseconds, shown as
     * whole minutes. For example, 600000 plus 1200000 ms gives 1800000 ms, which displays as 30.
     */
    public void showWatchVideoDialog() {
        try {
            dismissDialog();
            long rewarded_video_ad_impressions_interval = AppUtils.getLong(getActivity(), "rewarded_video_ad_impressions_interval_temp", 0L) + AppUtils.getLong(getActivity(), "rewarded_video_ad_impressions_interval", 0L);
            long toMinutes = TimeUnit.MILLISECONDS.toMinutes(rewarded_video_ad_impressions_interval);
            String msg = String.format(getString(R.string.msg_view_video_desc), "" + toMinutes);

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setMessage(Html.fromHtml(msg));
            builder.setCancelable(true);
            // Plays the ad at once if it is already loaded. Otherwise it starts a load, and
            // onRewardedVideoAdLoaded shows the ad when it arrives.
            builder.setPositiveButton(R.string.btn_watch_now, (dialog, id) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (isRewardedVideoReady()) {
                        rewardedVideoAd.show();
                    } else {
                        loadRewardedVideo();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, (dialog, id) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            });

            alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_theme_system));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The update key includes the app version, so this branch runs once per installed version. It
     * empties meta_data and FCM_TOKEN and clears both the database and image caches before
     * flipping the flag.
     */
    public void checkAppUpdate() {
        if (AppUtils.getBoolean(getActivity(), Constants.KEY_UPDATE_CHECK + AppUtils.getAppVersion(getActivity()), true)) {
            AppUtils.putBoolean(getActivity(), Constants.KEY_UPDATE_CHECK + AppUtils.getAppVersion(getActivity()), false);
            Logger.debug(TAG, "checkForUpdate");
            try {
                //Reset meta data and fcm token
                AppUtils.putString(getActivity(), "meta_data", "");
                AppUtils.putString(getActivity(), Constants.FCM_TOKEN, "");
                new CacheCleaner(getActivity()).clean();
                ImageLoader loader = ImageLoader.getInstance();
                if (loader != null) {
                    loader.clearMemoryCache();
                    loader.clearDiskCache();
                    loader.clearDiscCache();
                    AppUtils.putString(getActivity(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                }

            } catch (Exception e) {
                Logger.logException(e);
            }

        } else {
            // When no date is stored, a fixed default string is used. Both dates are converted
            // from dd-MM-yyyy to yyyy-MM-dd before the day difference is taken.
            String last_update = AppUtils.getString(getApplicationContext(), "last_user_update", "01-01-2016");
            String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
            int day_different = AppUtils.getDayDifference(AppUtils.convertDate(last_update, "dd-MM-yyyy", "yyyy-MM-dd"), AppUtils.convertDate(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));
            Logger.debug(TAG, "last_update:" + last_update);
            Logger.debug(TAG, "current_update:" + current_update);
            Logger.debug(TAG, "day_different:" + day_different);
            // Clearing happens only when the gap exceeds clear_data_count, which defaults to 2.
            // With that default, 3 days clears and 2 does not. Each clear also resets the stored
            // date.
            if (day_different > AppUtils.getInt(getActivity(), "clear_data_count", 2))
                try {
                    new CacheCleaner(getActivity()).clean();
                    ImageLoader loader = ImageLoader.getInstance();
                    if (loader != null) {
                        loader.clearMemoryCache();
                        loader.clearDiskCache();
                        loader.clearDiscCache();
                        AppUtils.putString(getApplicationContext(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                    }

                } catch (Exception e) {
                    Logger.logException(e);
                }
        }
    }

    /**
     * Shows progress and hides the video button until the ad either loads or fails. A new ad
     * instance and listener are set up on every call, with the user ID attached.
     */
    public void loadRewardedVideo() {
        showProgress(true);
        imgVideoAds.setVisibility(View.GONE);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        rewardedVideoAd.setUserId(AppUtils.getUserId(getActivity()));
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem item) {
                Logger.debug(TAG, " onRewardedVideo! getType: " + item.getType() + " getAmount: " + item.getAmount());
                imgVideoAds.setVisibility(View.VISIBLE);
                requestAppDataTracking("ADM", "REWARDED VIDEO ADD CLICKED");
                long rewarded_video_ad_impressions_interval_temp = AppUtils.getLong(getActivity(), "rewarded_video_ad_impressions_interval_temp", 0L) + AppUtils.getLong(getActivity(), "rewarded_video_ad_impressions_interval", 0L);
                AppUtils.putLong(getActivity(), "rewarded_video_ad_impressions_interval_temp", rewarded_video_ad_impressions_interval_temp);
                AppUtils.putLong(getActivity(), "rewarded_video_ad_previous_load_add_timemills", System.currentTimeMillis());
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.debug(TAG, "onRewardedVideoAdClosed");
                if (rewardedVideoAd != null) {
                    rewardedVideoAd.destroy(getActivity());
                    rewardedVideoAd = null;
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                showProgress(false);
                Logger.debug(TAG, "onRewardedVideoAdFailedToLoad" + " AdError:" + errorCode);
                requestAppDataTracking("ADM", "Rewarded Video " + errorCode);
                imgVideoAds.setVisibility(View.GONE);
                alertHelper.showMessage(getActivity(), getString(R.string.msg_no_video_desc));
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Logger.debug(TAG, "onRewardedVideoAdLeftApplication");
            }

            // Fired when the ad has been completed loading.
            @Override
            public void onRewardedVideoAdLoaded() {
                showProgress(false);
                Logger.debug(TAG, "onRewardedVideoAdLoaded");
                requestAppDataTracking("ADM", "REWARDED VIDEO IMPRESSION");
                imgVideoAds.setVisibility(View.VISIBLE);
                if (isRewardedVideoReady()) {
                    rewardedVideoAd.show();
                }
            }

            // Fired when the video ad has been opened in the device and covers the entire screen of the device.
            @Override
            public void onRewardedVideoAdOpened() {
                Logger.debug(TAG, "onRewardedVideoAdOpened");
            }

            // Fired when video has played to completion.
            @Override
            public void onRewardedVideoCompleted() {
                Logger.debug(TAG, "onRewardedVideoCompleted");
            }

            @Override
            public void onRewardedVideoStarted() {
                Logger.debug(TAG, "onRewardedVideoStarted");
            }
        });
        // A load is requested only when the instance reports nothing loaded, using the rewarded ID
        // from AdIdProvider and the request built by buildAdRequest.
        if (!rewardedVideoAd.isLoaded()) {
            AdIdProvider idProvider = new AdIdProvider();
            rewardedVideoAd.loadAd(idProvider.getRewardedVideoId(getActivity()), buildAdRequest());
        }
    }

    /**
     * True only when an instance exists and has a loaded ad; it becomes false after a close
     * because the field is set to null then.
     */
    public boolean isRewardedVideoReady() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    /**
     * The first press starts a 3000 ms ClickThrottle window and shows the exit toast. A second
     * press while the throttle reports active sets RESULT_OK and exits.
     */
    @Override
    public void onBackPressed() {
        if (ClickThrottle.isActive()) {
            setResult(RESULT_OK);
            super.onBackPressed();
        } else {
            ClickThrottle.start(3000L);
            Toast.makeText(getActivity(), getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the pending load, the HTTP request, dialogs and the ad before the views are torn down,
     * so no late callback touches a finishing activity.
     */
    @Override
    public void onDestroy() {
        try {
            handler.removeCallbacks(dataLoadRunnable);
            // An app-data request still in flight is cancelled, so its reply reaches no dialog.
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
            }
            showProgress(false);
            alertHelper.dismiss();
            dismissDialog();
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy(this);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        // A separate try block means that a failure while releasing dialogs or ads still lets the
        // list be emptied and its adapter detached.
        try {
            moreAppDatas.clear();
            moreAppsAdapter.notifyDataSetChanged();
            listMoreApps.removeAllViewsInLayout();
            listMoreApps.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The rewarded ad instance follows the activity lifecycle; it is paused here and resumed in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
    }

    /**
     * Each request code calls its entry method again only if permissions are now granted. A denial
     * leaves the screen as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Constants.PERMISSION_ALBUM) {
            if (hasPermissions()) {
                openAlbum();
            }
        } else if (requestCode == Constants.PERMISSION_IDEAS) {
            if (hasPermissions()) {
                openIdeas();
            }
        } else if (requestCode == Constants.PERMISSION_GALLERY) {
            if (hasPermissions()) {
                openGallery();
            }
        } else if (requestCode == Constants.PERMISSION_CAMERA) {
            if (hasPermissions()) {
                openCamera();
            }
        }
    }

    /**
     * MenuBuilder and MenuPopupHelper are restricted support APIs, used here so that
     * setForceShowIcon can show icons in the popup.
     */
    @SuppressLint("RestrictedApi")
    private void showMenu(View anchor) {
        try {
            MenuBuilder menu = new MenuBuilder(this);
            new MenuInflater(this).inflate(R.menu.menu_main, menu);
            MenuPopupHelper popup = new MenuPopupHelper(this, menu, anchor);
            popup.setForceShowIcon(true);
            menu.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    // Every handled item returns true, including the offline cases where only an
                    // alert is shown; unknown items return false.
                    switch (item.getItemId()) {
                        case R.id.more_from_us:
                            try {
                                if (!AppUtils.isNetworkAvailable(getActivity())) {
                                    alertHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
                                    return true;
                                }
                                ScreenUtils.openDeveloperPage(getActivity());
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                            return true;
                        case R.id.tell_a_friend_btn:
                            try {
                                if (!AppUtils.isNetworkAvailable(getActivity())) {
                                    alertHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
                                    return true;
                                }
                                ScreenUtils.shareAppLink(getActivity());
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                            return true;
                        case R.id.tvClearCache:
                            try {
                                clearCache();
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                            return true;
                        case R.id.tvSettingNotification:
                            try {
                                showFrequencyDialog();
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                            return true;
                        default:
                            break;
                    }
                    return false;
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the stored app, ad, reward and notification settings, refreshes the more-apps list,
     * shows the update dialog if one is needed, decides whether the video button is visible, and
     * loads the banner and interstitial ads. It works from stored values only, so it can run from
     * the cache or after a fresh response.
     */
    public void loadAppData() {
        try {
            AppDataStore.applyAppSettings(getActivity());
            AppDataStore.applyAdSettings(getActivity());
            AppDataStore.applyRewardSettings(getActivity());
            AppDataStore.applyNotificationSettings(getActivity());
            //For Facebook install traking
            if (AppUtils.getBoolean(getActivity(), "show_progress", false)) {
                if (!trackInstallerStore(getActivity())) {
                    if (AppUtils.getBoolean(getActivity(), "facebook_ad", false)) {
                        AppUtils.putBoolean(getActivity(), "facebook_ad", false);
                    }
                } else {
                    //For Facebook install traking
                    if (!trackFacebookInstall(getActivity())) {
                        if (AppUtils.getBoolean(getActivity(), "facebook_ad", false)) {
                            AppUtils.putBoolean(getActivity(), "facebook_ad", false);
                        }
                    }
                }
            }

            // The list is cleared and refilled, and the adapter receives it in both branches, so
            // an empty result also empties the displayed list.
            moreAppDatas.clear();
            moreAppDatas.addAll(AppDataStore.getMoreApps(getActivity()));
            if (moreAppDatas.size() > 0) {
                Logger.debug(TAG, "moreAppDatas:" + moreAppDatas.size());
                moreAppsAdapter.setItems(moreAppDatas);
            } else {
                moreAppsAdapter.setItems(moreAppDatas);
            }
            // A required update cancels any pending data load before showing the update dialog.
            if (AppDataStore.isUpdateRequired(getActivity())) {
                handler.removeCallbacks(dataLoadRunnable);
                alertHelper.showUpdateDialog(getActivity());
            }

            // check for GoogleAd
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (AppUtils.getBoolean(getActivity(), "check_google_rewarded_video_ad", false)) {
                    AdIdProvider idProvider = new AdIdProvider();
                    if (idProvider.getRewardedVideoId(getActivity()).length() != 0 && AppUtils.getInt(getActivity(), "add_data", 0) == 4) {
                        imgVideoAds.setVisibility(View.VISIBLE);
                    } else {
                        imgVideoAds.setVisibility(View.GONE);
                    }
                } else {
                    imgVideoAds.setVisibility(View.GONE);
                }
            } else {
                imgVideoAds.setVisibility(View.GONE);
            }

            loadBannerAd();
            loadInterstitialAd();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Cancels any earlier request, then posts the parameters from ApiConfig to the app-data URL,
     * with an AppDataHandler that remembers which token was sent. When offline, a blocking alert
     * appears only if no cached response exists.
     */
    public void requestAppData(String fcmToken) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                RequestParams requestParams = ApiConfig.buildParams(getActivity());
                if (httpClient != null) {
                    httpClient.cancelRequests(getActivity(), true);
                }
                // Per the AsyncHttpClient constructor, false leaves the no-response exception
                // workaround off, and 80 and 443 are the HTTP and HTTPS ports.
                httpClient = new AsyncHttpClient(false, 80, 443);
                AppUtils.configureClient(getActivity(), httpClient, false);
                httpClient.post(getActivity(), ApiConfig.getAppDataUrl(), requestParams, new AppDataHandler(fcmToken));
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            if (AppUtils.getString(getActivity(), "last_responce_data", "").length() == 0) {
                alertHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), true);
            }
        }
    }


    /**
     * Handles the app-data reply. It saves a successful JSON body, records the response time only
     * when a token was sent, and falls back to cached data on an empty body or a failure.
     */
    private class AppDataHandler extends AsyncHttpResponseHandler {
        private String fcmToken;

        AppDataHandler(String fcmToken) {
            this.fcmToken = fcmToken;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Progress blocks the screen only on a first run with no cache; with cached data the
            // request runs silently in the background.
            if (AppUtils.getString(getActivity(), "last_responce_data", "").length() == 0) {
                showProgress(true);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String result = new String(responseBody, getString(R.string.lbl_utf8));
                if (result.length() > 0) {
                    Logger.debug(TAG, "UpdateAppData response:" + result);
                    Type resultType = new TypeToken<ResponseApp>() {
                    }.getType();
                    ResponseApp resultSet = new Gson().fromJson(result, resultType);
                    if (resultSet != null && resultSet.statuscode == 1) {
                        // Saving the time only when a token was present means a tokenless response
                        // never counts as fresh in onCreate's freshness check.
                        if (fcmToken != null && fcmToken.length() != 0) {
                            Log.e(TAG, "UpdateAppData Try Complete With Fcm Token");
                            AppUtils.putString(getActivity(), "last_responce_update_date", System.currentTimeMillis() + "");
                        } else {
                            Log.e(TAG, "UpdateAppData Try Complete Without Fcm Token");
                        }
                        AppUtils.putString(getActivity(), "last_responce_data", result);
                        loadAppData();
                    }
                } else {
                    if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0) {
                        loadAppData();
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable e) {
            Logger.debug(TAG, "error:" + e.getMessage());
            showProgress(false);
            if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0) {
                loadAppData();
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            showProgress(false);
        }
    }

    /**
     * Checks two package names in turn and returns true as soon as one is installed, or false if
     * neither is. Each package has its own flag, so its availability event is logged only on the
     * first check, even if it changes later.
     */
    public boolean trackFacebookInstall(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
            if (!AppUtils.getBoolean(getActivity(), "Install Fb", false)) {
                AppUtils.putBoolean(getActivity(), "Install Fb", true);
                logEvent("Install Fb", "Available");
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if (!AppUtils.getBoolean(getActivity(), "Install Fb", false)) {
                AppUtils.putBoolean(getActivity(), "Install Fb", true);
                logEvent("Install Fb", "Not Available");
            }
            try {
                context.getPackageManager().getPackageInfo("com.facebook.lite", PackageManager.GET_META_DATA);
                if (!AppUtils.getBoolean(getActivity(), "Install Fb Lite", false)) {
                    AppUtils.putBoolean(getActivity(), "Install Fb Lite", true);
                    logEvent("Install Fb Lite", "Available");
                }
                return true;
            } catch (PackageManager.NameNotFoundException e1) {
                if (!AppUtils.getBoolean(getActivity(), "Install Fb Lite", false)) {
                    AppUtils.putBoolean(getActivity(), "Install Fb Lite", true);
                    logEvent("Install Fb Lite", "Not Available");
                }
                return false;
            }
        }
    }

    /**
     * Reads the installer package name and returns true only if it is one of the two listed names.
     * Any exception also returns true. One shared flag means only the first installer event is
     * ever logged.
     */
    public boolean trackInstallerStore(Context context) {
        try {
            List<String> verifyStoreArr = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
            String installerId = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer name, as with a sideloaded install, skips this branch and is logged
            // as Unknown below.
            if (installerId != null && verifyStoreArr.contains(installerId)) {
                if (!AppUtils.getBoolean(getActivity(), "Install Store", false)) {
                    AppUtils.putBoolean(getActivity(), "Install Store", true);
                    logEvent("Install From Play Store", installerId);
                }
            } else {
                if (installerId != null) {
                    if (!AppUtils.getBoolean(getActivity(), "Install Store", false)) {
                        AppUtils.putBoolean(getActivity(), "Install Store", true);
                        logEvent("Install From Other Store", installerId);
                    }
                } else {
                    if (!AppUtils.getBoolean(getActivity(), "Install Store", false)) {
                        AppUtils.putBoolean(getActivity(), "Install Store", true);
                        logEvent("Install From Other Store", "Unknown");
                    }
                }
            }
            if (installerId != null && verifyStoreArr.contains(installerId)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return true;
    }

    /**
     * Passing true builds the transparent, title-less, non-cancelable dialog on the first call,
     * with its loading text and spinner drawable, then shows it unless it is already showing.
     * Passing false cancels and hides it if it exists.
     */
    private void showProgress(boolean isProgress) {
        try {
            if (isProgress) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        TextView txtMessage = window.findViewById(R.id.txt_message);
                        txtMessage.setText(getString(R.string.loading));

                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            try {
                Logger.logException(e);
            } catch (Exception e1) {
                Logger.logException(e1);
            }
        }
    }

}
