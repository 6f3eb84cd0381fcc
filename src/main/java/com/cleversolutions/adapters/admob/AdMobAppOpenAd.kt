/*
 * Wraps a Google Mobile Ads app open ad as a mediation adapter. loadAd starts a load with this
 * object as the load callback, and onAdLoaded or onAdFailedToLoad then stores or clears the ad and
 * notifies the pending LoadAdCallback once. show hands the stored ad to an activity. The loaded ad
 * is the shared state: the availability and cache checks read it, and show consumes it.
 */
package com.cleversolutions.adapters.admob

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class AdMobAppOpenAd(
    private val adUnitId: String,
    private val request: AdRequest
) : AppOpenAd.AppOpenAdLoadCallback(), AppOpenAdAdapter, AdStatusHandler {

    private var ad: AppOpenAd? = null
    /**
     * Held only from loadAd until the first load result, then cleared so a later result does not
     * reach an old caller.
     */
    private var loadCallback: LoadAdCallback? = null


    override fun getNetwork() = "AdMob"

    override fun getVersionInfo() = ""
    override fun getAdType() = AdType.None

    override fun getIdentifier() = "AdMob"
    override fun getStatus() = ""
    override fun getError(): String = ""

    override fun getPriceAccuracy() = 2

    override fun getCpm() = 0.0

    override val isAdAvailable: Boolean
        get() = ad != null

    override fun isAdCached() = ad != null

    override fun toggleIgnoreMode() {}

    override fun loadAd(context: Context, isLandscape: Boolean, callback: LoadAdCallback?) {
        loadCallback = callback
        val orientation = if (isLandscape) AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
        else AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT
        // The adapter itself is passed as the AppOpenAdLoadCallback, so the result arrives in
        // onAdLoaded or onAdFailedToLoad below.
        AppOpenAd.load(context, adUnitId, request, orientation, this)
    }

    override fun onAdLoaded(appOpenAd: AppOpenAd) {
        ad = appOpenAd
        // Exceptions from the caller's callback are caught and logged, so the callback reset below
        // still runs.
        try {
            loadCallback?.onAdLoaded()
        } catch (ex: Throwable) {
            Log.e("CAS", "App Open Ad exception on loaded", ex)
        }
        loadCallback = null
    }

    override fun onAdFailedToLoad(loadError: LoadAdError) {
        ad = null
        try {
            // Only the SDK error code is passed on; the error message is dropped.
            loadCallback?.onAdFailedToLoad(AdError(loadError.code))
        } catch (ex: Throwable) {
            Log.e("CAS", "App Open Ad exception on loaded", ex)
        }
        loadCallback = null
    }

    override fun show(activity: Activity, callback: AdCallback?, immersive: Boolean) {
        ad?.also {
            // The ad is cleared before showing, so isAdAvailable turns false and a second show
            // reports "Not ready" until another load succeeds.
            ad = null
            // Without a callback no FullScreenContentCallback is set, so show, dismiss and failure
            // events go unreported.
            if (callback != null) {
                it.fullScreenContentCallback = object : FullScreenContentCallback() {

                    override fun onAdShowedFullScreenContent() {
                        callback.onShown(this@AdMobAppOpenAd)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        callback.onClosed()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError?) {
                        // A null SDK error is reported as "Unknown".
                        callback.onShowFailed(error?.message ?: "Unknown")
                    }
                }
            }
            // Immersive mode is only ever switched on; a false flag leaves the setting untouched.
            if (immersive) it.setImmersiveMode(true)
            it.show(activity)
        } ?: callback?.onShowFailed("Not ready")
    }
}
