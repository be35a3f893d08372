package com.hd.fashion;

import android.content.Context;

import com.hd.fashion.api.ApiConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up what every screen relies on: the image loader and the API server address. It runs when
 * the process starts (MyApplication) and again at the top of each screen's onCreate; the image
 * loader keeps the configuration already made for the same application.
 */
public class AppInitializer {

    private static Context imageLoaderConfiguredFor;

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        initImageLoader(app);
        ApiConfig.init(app);
    }

    /**
     * Loaded images are kept in a memory and a disk cache. A new application object (as in a test
     * run) replaces the earlier configuration.
     */
    private static synchronized void initImageLoader(Context app) {
        if (app == imageLoaderConfiguredFor) {
            return;
        }
        ImageLoader loader = ImageLoader.getInstance();
        if (loader.isInited()) {
            loader.destroy();
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        loader.init(new ImageLoaderConfiguration.Builder(app).defaultDisplayImageOptions(options).build());
        imageLoaderConfiguredFor = app;
    }
}
