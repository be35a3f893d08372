/*
 * Stand-in for Google Mobile Ads (play-services-ads 19, legacy reward API), which is not served
 * here. No ad network is reached and no ad is ever filled: initialisation reports no adapters,
 * and every load ends in its failure callback with ERROR_CODE_NO_FILL. Only the members the app
 * calls exist. Callbacks are posted to the main thread, as the SDK does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Collections;

public class MobileAds {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static RequestConfiguration requestConfiguration = new RequestConfiguration("");
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        MAIN.post(() -> listener.onInitializationComplete(Collections::emptyMap));
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** One shared instance per process, as in the SDK. */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new UnfilledRewardedVideoAd();
        }
        return rewardedVideoAd;
    }

    private static class UnfilledRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener listener;

        public void setUserId(String userId) {
        }

        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        public boolean isLoaded() {
            return false;
        }

        public void loadAd(String adUnitId, AdRequest request) {
            MAIN.post(() -> {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }

        /** Nothing is ever loaded, so there is nothing to show. */
        public void show() {
        }

        public void destroy(Context context) {
            listener = null;
        }

        public void pause(Context context) {
        }

        public void resume(Context context) {
        }
    }
}
