// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinIncentivizedInterstitial {
    // The stand-in's fixed values: the reward it verifies and the share of video a "noreward" zone plays.
    private static final String REWARD_CURRENCY = "coins";
    private static final String REWARD_AMOUNT = "1";
    private static final double SKIPPED_PERCENT_VIEWED = 50.0;

    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd readyAd;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(final AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                readyAd = ad;
                if (listener != null) listener.adReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                readyAd = null;
                if (listener != null) listener.failedToReceiveAd(errorCode);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return readyAd != null;
    }

    /**
     * Unlike the AppLovin SDK, which plays the ad full screen, this stub draws nothing and fires
     * the displayed, playback, reward and hidden callbacks back to back in one main-thread task;
     * the context is ignored, and a call with no preloaded ad does nothing at all.
     */
    public void show(Context context, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener videoListener,
                     final AppLovinAdDisplayListener displayListener,
                     final AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = readyAd;
        if (ad == null) return;
        readyAd = null;
        final boolean rewarded = zoneId == null || !zoneId.contains("noreward");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (displayListener != null) displayListener.adDisplayed(ad);
            if (videoListener != null) {
                videoListener.videoPlaybackBegan(ad);
                if (rewarded) {
                    videoListener.videoPlaybackEnded(ad, 100.0, true);
                } else {
                    videoListener.videoPlaybackEnded(ad, SKIPPED_PERCENT_VIEWED, false);
                }
            }
            if (rewarded && rewardListener != null) {
                Map<String, String> response = new HashMap<>();
                response.put("currency", REWARD_CURRENCY);
                response.put("amount", REWARD_AMOUNT);
                rewardListener.userRewardVerified(ad, response);
            }
            if (displayListener != null) displayListener.adHidden(ad);
        });
    }
}
