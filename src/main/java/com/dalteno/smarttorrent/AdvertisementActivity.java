/*
 * Declares what an activity must expose: its interstitial ad.
 */
package com.dalteno.smarttorrent;

import com.google.android.gms.ads.InterstitialAd;

public interface AdvertisementActivity {
    InterstitialAd getInterstitial();
}
