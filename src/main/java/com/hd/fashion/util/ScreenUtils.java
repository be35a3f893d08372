package com.hd.fashion.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * Store and developer links, the app-share text, and small screen facts.
 */
public class ScreenUtils {
    /** Platform word in the feedback mail subject. */
    public static final String feedbackPrefix = "Android";
    private static final String STORE_APP_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * The store app if one is installed, otherwise the store's web page.
     */
    private static void openStore(Context context, String marketUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    public static void openStorePage(Context context, String packageName) {
        openStore(context, "market://details?id=" + packageName, STORE_APP_URL + packageName);
    }

    /**
     * This app's own store page, where it is rated.
     */
    public static void openStoreRating(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    public static void openDeveloperPage(Activity activity) {
        String developer = Uri.encode(activity.getString(R.string.util_developer_name));
        openStore(activity, "market://search?q=pub:" + developer, "https://play.google.com/store/apps/developer?id=" + developer);
    }

    /**
     * Starts the installed app's launcher screen; nothing happens for an app without one.
     */
    public static void launchApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void shareAppLink(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getShareCaption(activity));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    /**
     * The app name with its store link, sent along with shared pictures and the app link.
     */
    public static String getShareCaption(Activity activity) {
        return activity.getString(R.string.util_share_caption, activity.getString(R.string.app_name),
                STORE_APP_URL + activity.getPackageName());
    }

    /**
     * The ideas category shown when none is given.
     */
    public static String getDefaultCategoryId(Activity activity) {
        return activity.getString(R.string.util_default_category_id);
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
