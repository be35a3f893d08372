package com.android.snapTextView;

/**
 * Told when the snap text is clicked or long-pressed.
 */
public interface SnapTextListener {
    void onSnapTextClick(SnapTextView snapTextView);

    void onSnapTextLongClick(SnapTextView snapTextView);
}
