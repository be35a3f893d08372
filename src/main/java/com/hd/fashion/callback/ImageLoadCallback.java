package com.hd.fashion.callback;

/**
 * Result of an asynchronous image load. Both methods are called on the main thread.
 */
public interface ImageLoadCallback {

    /** The image was decoded and is now shown. */
    void onSuccess();

    /** The image could not be loaded; nothing was changed. */
    void onFailure(Throwable cause);
}
