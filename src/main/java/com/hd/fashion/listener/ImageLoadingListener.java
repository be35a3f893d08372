package com.hd.fashion.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.hd.fashion.loader2.FailReason;

/**
 * Callbacks of one ImageLoader request. When the request is made on the main thread they arrive
 * on the main thread. view is null for loadImage, which has no target view.
 */
public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
