// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private MaxAd readyAd;
    private boolean destroyed;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        synchronized (INSTANCES) {
            MaxRewardedAd ad = INSTANCES.get(adUnitId);
            if (ad == null) {
                ad = new MaxRewardedAd(adUnitId);
                INSTANCES.put(adUnitId, ad);
            }
            return ad;
        }
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (destroyed) return;
        MaxAdLoader.load(adUnitId, MaxAdFormat.REWARDED, new MaxAdLoader.Callback() {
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
     * Shows nothing, unlike the MAX SDK's full-screen ad: displayed, the fixed reward (skipped for
     * unit ids containing "noreward") and hidden fire together in one posted task.
     */
    public void showAd() {
        if (destroyed) return;
        final MaxAd ad = readyAd;
        readyAd = null;
        final boolean rewarded = adUnitId == null || !adUnitId.contains("noreward");
        MaxAdLoader.post(() -> {
            if (destroyed || listener == null) return;
            if (ad == null) {
                listener.onAdDisplayFailed(MaxAdLoader.newAd(adUnitId, MaxAdFormat.REWARDED),
                        MaxAdLoader.notReady());
                return;
            }
            listener.onAdDisplayed(ad);
            if (rewarded) listener.onUserRewarded(ad, MaxAdLoader.reward());
            listener.onAdHidden(ad);
        });
    }

    public void destroy() {
        destroyed = true;
        readyAd = null;
        listener = null;
        synchronized (INSTANCES) {
            if (INSTANCES.get(adUnitId) == this) INSTANCES.remove(adUnitId);
        }
    }
}
