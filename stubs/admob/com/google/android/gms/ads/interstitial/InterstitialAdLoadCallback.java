// Stand-in for the Google Mobile Ads SDK (not the real SDK): only what this project calls, no network.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
