package com.hd.fashion.util;

import android.Manifest;
import android.os.Build;

/**
 * Preference keys and request codes shared by the screens. The request codes differ from the
 * literal codes the activities use (108, 212, 222, 319, 333, 9824) and from each other.
 */
public class Constants {
    /** Preference key of the push token. */
    public static final String FCM_TOKEN = "fcm_token";
    /** Prefix of the once-per-version preference key; the app version is appended. */
    public static final String KEY_UPDATE_CHECK = "update_check_";

    /**
     * What picking and saving pictures needs: the images permission from Android 13 on, the
     * storage permissions before it.
     */
    public static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final int PERMISSION_ALBUM = 11;
    public static final int PERMISSION_IDEAS = 12;
    public static final int PERMISSION_GALLERY = 13;
    public static final int PERMISSION_CAMERA = 14;

    public static final int REQUEST_ALBUM = 101;
    public static final int REQUEST_IDEAS = 102;
    public static final int REQUEST_SHARE = 103;
}
