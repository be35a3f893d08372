package com.isseiaoki.simplecropview.callback;

/**
 * Part of the CropImageView replacement (see CropImageView): the result of loadAsync. Both
 * methods are called on the main thread.
 */
public interface LoadCallback {

    /** The image was decoded and is now shown. */
    void onSuccess();

    /** The image could not be loaded; nothing was changed. */
    void onError(Throwable cause);
}
