// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAd readyAd;
    private boolean destroyed;

    public MaxInterstitialAd(String adUnitId, AppLovinSdk sdk, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (destroyed) return;
        MaxAdLoader.load(adUnitId, MaxAdFormat.INTERSTITIAL, new MaxAdLoader.Callback() {
            @Override
            public void onLoaded(MaxAd ad) {
                if (destroyed) return;
                readyAd = ad;
                if (listener != null) listener.onAdLoaded(ad);
            }

            @Override
            public void onFailed(MaxError error) {
                if (destroyed) return;
                readyAd = null;
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }

    public boolean isReady() {
        return !destroyed && readyAd != null;
    }

    /**
     * Shows nothing, unlike the MAX SDK's full-screen ad: onAdDisplayed and onAdHidden fire
     * together in one posted task, and onAdClicked is never called.
     */
    public void showAd() {
        if (destroyed) return;
        final MaxAd ad = readyAd;
        readyAd = null;
        MaxAdLoader.post(() -> {
            if (destroyed || listener == null) return;
            if (ad == null) {
                listener.onAdDisplayFailed(MaxAdLoader.newAd(adUnitId, MaxAdFormat.INTERSTITIAL),
                        MaxAdLoader.notReady());
                return;
            }
            listener.onAdDisplayed(ad);
            listener.onAdHidden(ad);
        });
    }

    public void destroy() {
        destroyed = true;
        readyAd = null;
        listener = null;
    }
}
