/*
 * Stand-in for Google Mobile Ads' legacy rewarded video (see ads.MobileAds, which hands out the
 * one shared instance): never loaded; a load ends in onRewardedVideoAdFailedToLoad.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setUserId(String userId);

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean isLoaded();

    void loadAd(String adUnitId, AdRequest request);

    void show();

    void destroy(Context context);

    void pause(Context context);

    void resume(Context context);
}
