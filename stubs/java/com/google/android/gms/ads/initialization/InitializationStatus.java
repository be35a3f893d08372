/*
 * Stand-in for Google Mobile Ads' initialisation status (see ads.MobileAds): the stand-in has no
 * mediation adapters, so the map it reports is empty.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
