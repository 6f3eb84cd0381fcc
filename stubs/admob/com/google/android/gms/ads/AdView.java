// Stand-in for the Google Mobile Ads SDK (not the real SDK): only what this project calls, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    // Stand-in's fixed value: the mediation adapter class name a fill reports.
    private static final String ADAPTER_CLASS_NAME = "com.google.ads.mediation.admob.AdMobAdapter";

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** Answers on the main thread: no fill when the unit id contains "nofill", else a fill. */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("Ad size and ad unit id must be set before loadAd");
        }
        String unitId = adUnitId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            AdListener listener = adListener;
            if (unitId.contains("nofill")) {
                responseInfo = null;
                if (listener != null) {
                    listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.",
                            "com.google.android.gms.ads"));
                }
            } else {
                responseInfo = new ResponseInfo(ADAPTER_CLASS_NAME);
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    /** Nothing refreshes in the stand-in, so pause and resume have nothing to stop or restart. */
    public void pause() {
    }

    public void resume() {
    }

    /** A load still pending when the view is destroyed reports nothing. */
    public void destroy() {
        destroyed = true;
        responseInfo = null;
    }
}
