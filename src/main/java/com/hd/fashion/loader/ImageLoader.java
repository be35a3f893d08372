package com.hd.fashion.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.hd.fashion.listener.ImageLoadingListener;
import com.hd.fashion.loader2.FailReason;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's image loader, over Universal Image Loader. URIs: http(s)://, file:///path,
 * drawable://resId and assets://name. Loaded images are kept in a memory and a disk cache.
 * Requests made on the main thread report back on it. Until init has run, every request and cache
 * call throws IllegalStateException.
 */
public class ImageLoader {

    private static final ImageLoader instance = new ImageLoader();
    private static Context configuredFor;

    private final com.nostra13.universalimageloader.core.ImageLoader loader =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    /**
     * Configures the loader for this application; called once from MyApplication.onCreate. A new
     * application object (as in a test run) replaces the earlier configuration.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (app == configuredFor) {
            return;
        }
        com.nostra13.universalimageloader.core.ImageLoader loader = instance.loader;
        if (loader.isInited()) {
            loader.destroy();
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        loader.init(new ImageLoaderConfiguration.Builder(app).defaultDisplayImageOptions(options).build());
        configuredFor = app;
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * Loads the image at screen size and hands it to listener.onLoadingComplete.
     */
    public void loadImage(String uri, ImageLoadingListener listener) {
        loader.loadImage(uri, wrap(listener));
    }

    /**
     * Loads the image at the view's size and sets it into the view.
     */
    public void displayImage(String uri, ImageView view) {
        loader.displayImage(uri, view);
    }

    public void displayImage(String uri, ImageView view, ImageLoadingListener listener) {
        loader.displayImage(uri, view, wrap(listener));
    }

    /**
     * Cancels a display still pending for the view; its listener gets onLoadingCancelled.
     */
    public void cancelDisplayTask(ImageView view) {
        loader.cancelDisplayTask(view);
    }

    public void cancelDisplay(ImageView view) {
        cancelDisplayTask(view);
    }

    public MemoryCache getMemoryCache() {
        return loader.getMemoryCache();
    }

    public DiskCache getDiskCache() {
        return loader.getDiskCache();
    }

    public void clearMemoryCache() {
        loader.clearMemoryCache();
    }

    public void clearDiskCache() {
        loader.clearDiskCache();
    }

    /**
     * The images stored by the loader are those of its disk cache.
     */
    public void clearStoredData() {
        clearDiskCache();
    }

    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener wrap(final ImageLoadingListener listener) {
        if (listener == null) {
            return null;
        }
        return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, new FailReason(failReason.getType().name(), failReason.getCause()));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        };
    }
}
