package com.hd.fashion;

import android.content.Context;

import com.hd.fashion.api.ApiConfig;
import com.hd.fashion.loader.ImageLoader;

/**
 * Sets up what every screen relies on: the image loader and the API server address. It runs when
 * the process starts (MyApplication) and again at the top of each screen's onCreate; the image
 * loader keeps the configuration already made for the same application.
 */
public class AppInitializer {

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        ImageLoader.init(app);
        ApiConfig.init(app);
    }
}
