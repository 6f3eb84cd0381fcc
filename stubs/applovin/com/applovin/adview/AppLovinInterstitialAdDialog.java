// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    AppLovinInterstitialAdDialog(AppLovinSdk sdk, Context context) {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    /**
     * Renders nothing, unlike the AppLovin SDK's full-screen ad; adDisplayed and adHidden simply
     * fire back to back.
     */
    public void showAndRender(final AppLovinAd ad) {
        if (ad == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            AppLovinAdDisplayListener listener = displayListener;
            if (listener == null) return;
            listener.adDisplayed(ad);
            listener.adHidden(ad);
        });
    }
}
