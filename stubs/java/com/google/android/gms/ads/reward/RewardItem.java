/*
 * Stand-in for Google Mobile Ads' reward (see ads.MobileAds). No video is ever filled, so no
 * reward is ever handed out; the type exists for the listener's signature.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
