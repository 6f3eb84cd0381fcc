// Stand-in for the InMobi SDK (not the real SDK): only what this project calls, no network.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    // The stand-in's fixed reward.
    private static final String REWARD_KEY = "coins";
    private static final int REWARD_AMOUNT = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private Map<String, String> extras;
    private boolean fetched;
    private boolean ready;

    private final PreloadManager preloadManager = new PreloadManager() {
        @Override
        public void preload() {
            main.post(() -> {
                if (isNoFill()) {
                    fetched = false;
                    if (listener != null) listener.onAdFetchFailed(InMobiInterstitial.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
                } else {
                    fetched = true;
                    if (listener != null) listener.onAdFetchSuccessful(InMobiInterstitial.this, new AdMetaInfo());
                }
            });
        }

        @Override
        public void load() {
            main.post(() -> {
                if (fetched) {
                    fetched = false;
                    ready = true;
                    if (listener != null) listener.onAdLoadSucceeded(InMobiInterstitial.this, new AdMetaInfo());
                } else if (listener != null) {
                    listener.onAdLoadFailed(InMobiInterstitial.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID));
                }
            });
        }
    };

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    private boolean isNoFill() {
        return Long.toString(placementId).contains("404");
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void load() {
        main.post(() -> {
            if (isNoFill()) {
                ready = false;
                if (listener != null) listener.onAdLoadFailed(this,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
            } else {
                ready = true;
                if (listener != null) listener.onAdLoadSucceeded(this, new AdMetaInfo());
            }
        });
    }

    public PreloadManager getPreloadManager() {
        return preloadManager;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No screen opens here: a ready ad posts displayed, a fixed reward of coins 1 and dismissed at
     * once, while the real SDK opens a full-screen ad and unlocks rewards only for rewarded
     * placements.
     */
    public void show() {
        if (!ready) {
            main.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(this);
            });
            return;
        }
        ready = false;
        main.post(() -> {
            if (listener != null) listener.onAdDisplayed(this, new AdMetaInfo());
        });
        main.post(() -> {
            Map<Object, Object> rewards = new HashMap<>();
            rewards.put(REWARD_KEY, REWARD_AMOUNT);
            if (listener != null) listener.onRewardsUnlocked(this, rewards);
        });
        main.post(() -> {
            if (listener != null) listener.onAdDismissed(this);
        });
    }
}
