package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Told about every touch event a MultiTouchHandler receives, before the handler moves the view.
 */
public interface MultiTouchCallback {
    void onViewTouched(View v, MotionEvent event);
}
