package com.hd.fashion.api;

import android.content.Context;

import com.android.objects.ImageData;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Constants;
import com.loopj.android.http.RequestParams;

/**
 * URLs and request parameters of the API server. The base URL is the api_base_url string
 * resource, read once by {@link #init(Context)} at start-up. All requests are form posts; the
 * picture URLs are plain GETs.
 */
public class ApiConfig {

    private static String baseUrl = "";

    public static void init(Context context) {
        baseUrl = context.getString(R.string.api_base_url);
    }

    /**
     * The app-data request: package, installed version and the push token stored before the
     * request is made.
     */
    public static RequestParams buildParams(Context context) {
        RequestParams params = new RequestParams();
        params.put("package_name", context.getPackageName());
        params.put("app_version", String.valueOf(AppUtils.getAppVersion(context)));
        params.put("fcm_token", AppUtils.getString(context, Constants.FCM_TOKEN, ""));
        return params;
    }

    /** The reply is a ResponseApp (statuscode 1 on success). */
    public static String getAppDataUrl() {
        return baseUrl + "app_data";
    }

    /**
     * Asks for the pictures of one folder, e.g. "stickers/11". The reply is a JSON array of their
     * URLs.
     */
    public static RequestParams buildParams(String dirPath) {
        RequestParams params = new RequestParams();
        params.put("dir_path", dirPath);
        return params;
    }

    public static String getDirectoryUrl() {
        return baseUrl + "directory_list";
    }

    public static String getUrl() {
        return getDirectoryUrl();
    }

    public static String getBaseUrl() {
        return getDirectoryUrl();
    }

    /** offset is the number of ideas already held; the reply is an IdeasDataList of up to 20. */
    public static RequestParams getIdeasParams(Context context, String categoryId, String offset) {
        RequestParams params = new RequestParams();
        params.put("package_name", context.getPackageName());
        params.put("category_id", categoryId);
        params.put("offset", offset);
        return params;
    }

    public static String getIdeasUrl() {
        return baseUrl + "ideas";
    }

    /** page is the page number (1 for the first); the reply is a ShayariDataList of up to 20. */
    public static RequestParams buildShayariParams(Context context, String categoryId, String page) {
        RequestParams params = new RequestParams();
        params.put("package_name", context.getPackageName());
        params.put("category_id", categoryId);
        params.put("page", page);
        return params;
    }

    public static String getShayariUrl() {
        return baseUrl + "shayari";
    }

    /** The full-size picture of an idea, as downloaded and saved. */
    public static String getImageUrl(ImageData imageData) {
        return baseUrl + "ideas/image?id=" + imageData.id;
    }

    public static String getDownloadUrl(ImageData imageData) {
        return getImageUrl(imageData);
    }

    /** The picture of an idea scaled to the given width, for display. */
    public static String getDisplayUrl(ImageData imageData, int width) {
        return getImageUrl(imageData) + "&width=" + width;
    }

    /** Records an event and its value (LocalBaseActivity.requestAppDataTracking). */
    public static String getTrackingUrl() {
        return baseUrl + "tracking";
    }
}
