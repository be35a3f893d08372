/* Stand-in for Google Mobile Ads' initialisation callback (see ads.MobileAds). */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
