// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends View {
    private final AppLovinSdk sdk;
    private final AppLovinAdSize size;
    private final String zoneId;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;
    private boolean paused;
    private boolean destroyed;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, String zoneId, Context context) {
        super(context);
        this.sdk = sdk;
        this.size = size;
        this.zoneId = zoneId;
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    /**
     * Only forwards the load result to the load listener, unlike the AppLovin SDK, which renders a
     * received ad in the view; nothing is drawn here and the display and click listeners are never
     * called.
     */
    public void loadNextAd() {
        if (destroyed) return;
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                if (!destroyed && loadListener != null) loadListener.adReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (!destroyed && loadListener != null) loadListener.failedToReceiveAd(errorCode);
            }
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        loadListener = null;
        displayListener = null;
        clickListener = null;
    }
}
