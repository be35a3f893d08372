/*
 * Stand-in for Google Mobile Ads' adapter status (see ads.MobileAds). The app only names the type
 * as the value type of the status map, which is always empty here.
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
}
