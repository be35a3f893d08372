package com.hd.fashion.analytics;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

/**
 * Disk-cache side of evicting an image.
 */
public class DiskCacheUtil {

    /**
     * Deletes the file cached for imageUri, so the next load reads the source again.
     */
    public static void removeFromCache(String imageUri, DiskCache diskCache) {
        // A plain path is also cached under the file URIs the screens load it by ("file:///" + path).
        for (String uri : new String[]{imageUri, "file://" + imageUri, "file:///" + imageUri}) {
            DiskCacheUtils.removeFromCache(uri, diskCache);
        }
    }
}
