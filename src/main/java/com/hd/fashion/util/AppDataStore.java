package com.hd.fashion.util;

import android.content.Context;

import com.android.objects.MoreAppData;
import com.android.objects.ResponseApp;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Applies the stored app-data reply ("last_responce_data") to the preferences the screens read.
 * Only the values the reply carries are written; a value it leaves out keeps what is stored (or
 * the reader's default).
 */
public class AppDataStore {

    private static final String TAG = AppDataStore.class.getSimpleName();

    /**
     * The members of the reply read here, beside the statuscode ResponseApp holds. meta_data is
     * kept as the JSON object the server sent, because the screens parse it themselves.
     */
    static class AppData extends ResponseApp {
        JsonObject meta_data;
        ArrayList<MoreAppData> more_apps;
        Integer app_version;
        Boolean show_progress;
        Long last_update_data_interval;
        Integer clear_data_count;
        Integer add_data;
        Boolean facebook_ad;
        Boolean check_google_rewarded_video_ad;
        Long rewarded_video_ad_impressions_interval;
        Boolean send_push;
    }

    private static AppData load(Context context) {
        AppData data = null;
        try {
            data = new Gson().fromJson(AppUtils.getString(context, "last_responce_data", ""), AppData.class);
        } catch (JsonParseException e) {
            Logger.logException(e);
        }
        return data != null ? data : new AppData();
    }

    /**
     * The category lists (meta_data), the start-up flags, the refresh interval of the app data in
     * ms and the number of days after which the caches are cleaned.
     */
    public static void applyAppSettings(Context context) {
        AppData data = load(context);
        if (data.meta_data != null)
            AppUtils.putString(context, "meta_data", data.meta_data.toString());
        if (data.show_progress != null)
            AppUtils.putBoolean(context, "show_progress", data.show_progress);
        if (data.last_update_data_interval != null)
            AppUtils.putLong(context, "last_update_data_interval", data.last_update_data_interval);
        if (data.clear_data_count != null)
            AppUtils.putInt(context, "clear_data_count", data.clear_data_count);
        Logger.debug(TAG, "meta_data:" + AppUtils.getString(context, "meta_data", ""));
    }

    /**
     * add_data is the ad level (the video button needs 4); the two flags switch the rewarded video
     * and the social-network ads.
     */
    public static void applyAdSettings(Context context) {
        AppData data = load(context);
        if (data.add_data != null)
            AppUtils.putInt(context, "add_data", data.add_data);
        if (data.facebook_ad != null)
            AppUtils.putBoolean(context, "facebook_ad", data.facebook_ad);
        if (data.check_google_rewarded_video_ad != null)
            AppUtils.putBoolean(context, "check_google_rewarded_video_ad", data.check_google_rewarded_video_ad);
    }

    /** The time in ms one watched video is worth, e.g. 600000 (shown as 10 minutes). */
    public static void applyRewardSettings(Context context) {
        AppData data = load(context);
        if (data.rewarded_video_ad_impressions_interval != null)
            AppUtils.putLong(context, "rewarded_video_ad_impressions_interval", data.rewarded_video_ad_impressions_interval);
    }

    /**
     * The server can switch notifications off. It never switches them back on, so the user's own
     * choice in the frequency dialog stays.
     */
    public static void applyNotificationSettings(Context context) {
        AppData data = load(context);
        if (Boolean.FALSE.equals(data.send_push))
            AppUtils.putBoolean(context, "send_push", false);
    }

    /** The reply's more-apps list, empty when it has none. */
    public static Collection<MoreAppData> getMoreApps(Context context) {
        AppData data = load(context);
        return data.more_apps != null ? data.more_apps : new ArrayList<MoreAppData>();
    }

    /** True when the reply asks for a newer version than the installed versionCode. */
    public static boolean isUpdateRequired(Context context) {
        AppData data = load(context);
        return data.app_version != null && data.app_version > AppUtils.getAppVersion(context);
    }
}
