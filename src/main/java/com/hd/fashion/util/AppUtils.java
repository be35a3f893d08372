package com.hd.fashion.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.android.objects.ImageData;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * App-wide helpers: the one preference store, network and installed-app checks, the http-client
 * setup, dates, and the saved pictures. Where callers use several names for one operation, the
 * first one does the work and the others call it.
 */
public class AppUtils {
    /**
     * Saved pictures (editor saves and downloaded ideas) all go to Pictures/Tattoo Maker App on
     * external storage, named by the callers "Tattoo Maker App_...".
     */
    private static final String SAVED_FOLDER = "Tattoo Maker App";
    private static final int HTTP_TIMEOUT = 20000;
    private static final int HTTP_RETRIES = 2;

    // ---- Preferences: one store for every key ----

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    // ---- Network and installed apps ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Every client gets the same timeout and a user agent naming the app and its version. The
     * flag says whether a failed request is retried: the content lists (true) retry, the start-up
     * request (false) does not, since it falls back to the stored reply at once.
     */
    public static void configureClient(Context context, AsyncHttpClient client, boolean retry) {
        client.setTimeout(HTTP_TIMEOUT);
        client.setUserAgent(context.getPackageName() + "/" + getAppVersion(context));
        client.setMaxRetriesAndTimeout(retry ? HTTP_RETRIES : 0, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
    }

    // ---- Dates ----

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * The same date in another pattern; null if it does not parse.
     */
    public static String convertDate(String date, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern, Locale.US).format(new SimpleDateFormat(fromPattern, Locale.US).parse(date));
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Whole days from the first "yyyy-MM-dd" date to the second; 0 if either does not parse.
     * Both are read as UTC days, so a daylight-saving change does not shorten a day.
     */
    public static int getDayDifference(String fromDate, String toDate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long millis = format.parse(toDate).getTime() - format.parse(fromDate).getTime();
            return (int) TimeUnit.MILLISECONDS.toDays(millis);
        } catch (Exception e) {
            Logger.logException(e);
            return 0;
        }
    }

    /**
     * Milliseconds from the first epoch-millisecond string to the second.
     */
    public static long getTimeDifference(String fromMillis, String toMillis) {
        return Long.parseLong(toMillis) - Long.parseLong(fromMillis);
    }

    // ---- App identity ----

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getUserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // ---- Files and saved pictures ----

    private static File getSavedFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SAVED_FOLDER);
    }

    /**
     * A new, not yet existing file for the camera to write into, in the app's external
     * Pictures folder (FileProvider: external-files-path "Pictures/").
     */
    public static File createImageFile(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return new File(folder, "camera_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * The saved-pictures folder path, created first when asked; null when it is not there.
     */
    public static String getStoragePath(Context context, boolean create) {
        File folder = getSavedFolder();
        if (create) {
            folder.mkdirs();
        }
        return folder.isDirectory() ? folder.getAbsolutePath() : null;
    }

    public static String getDownloadDirectory(Context context, boolean create) {
        return getStoragePath(context, create);
    }

    /**
     * Writes the bitmap as name.format ("png" or "jpg") into the saved-pictures folder and
     * returns its path; null if it could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) {
        File folder = getSavedFolder();
        folder.mkdirs();
        File file = new File(folder, name + "." + format);
        Bitmap.CompressFormat compressFormat = "png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(compressFormat, quality, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Where a downloaded idea is saved: the name its download is saved under
     * ("Tattoo Maker App_<id>_<name>", as jpg).
     */
    public static String getImagePath(ImageData imageData) {
        return new File(getSavedFolder(), SAVED_FOLDER + "_" + imageData.id + "_" + imageData.name + ".jpg").getAbsolutePath();
    }

    public static boolean isImageDownloaded(Context context, ImageData imageData) {
        return new File(getImagePath(imageData)).exists();
    }

    public static boolean fileExists(Context context, String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The saved pictures' paths, newest first.
     */
    public static List<String> getSavedImages() {
        List<String> paths = new ArrayList<>();
        File[] files = getSavedFolder().listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Deletes the file and tells the media store, so galleries drop it too.
     */
    public static void deleteFile(Context context, File file) {
        file.delete();
        refreshGallery(context, file);
    }

    /**
     * Has the media scanner (re)read the file, so galleries and share targets see its current
     * state.
     */
    public static void refreshGallery(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    // ---- Bitmaps and typeface ----

    /**
     * What the view shows, drawn into a bitmap of its size.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A one-pixel bitmap of the colour; it fills whatever it is scaled or tiled over.
     */
    public static Bitmap createColorBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The app's default font (FontManager's first font).
     */
    public static Typeface getTypeface(Context context) {
        FontManager fontManager = new FontManager(context.getResources());
        return fontManager.getTypeface(fontManager.getDefaultFontName());
    }

    // ---- Dialog contexts ----

    /**
     * A context for dialogs that carries the activity's own theme.
     */
    public static ContextThemeWrapper getThemedContext(Activity activity) {
        return new ContextThemeWrapper(activity, activity.getTheme());
    }

    public static Context getDialogContext(Activity activity) {
        return getThemedContext(activity);
    }

    public static Context getThemeWrapper(Activity activity) {
        return getThemedContext(activity);
    }
}
