/*
 * Stand-in for Google Mobile Ads' AdListener (see MobileAds): banner and interstitial callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
