package com.hd.fashion.analytics;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * Memory-cache side of evicting an image.
 */
public class ImageExifWriter {

    /**
     * Drops every bitmap cached for imageUri, whatever size it was decoded at (the keys are
     * imageUri followed by the size).
     */
    public static void removeFromCache(String imageUri, MemoryCache memoryCache) {
        // A plain path is also cached under the file URIs the screens load it by ("file:///" + path).
        for (String uri : new String[]{imageUri, "file://" + imageUri, "file:///" + imageUri}) {
            MemoryCacheUtils.removeFromCache(uri, memoryCache);
        }
    }
}
