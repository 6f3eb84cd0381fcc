/*
 * Answers AdMob's mediation requests for banner, interstitial and rewarded ads by asking
 * AdMobBridge whether the given server parameter should fill. A banner gets a view from
 * AdMobBridge or a no-fill error. Interstitial and rewarded loads fill when dispatchResponse
 * returns true for type 2 or 4. The listener or callback from a filled load is stored, and the
 * matching show method passes it to AdMobBridge to report events. onDestroy drops both references.
 */
package com.cleversolutions

import android.content.Context
import android.os.Bundle
import com.cleversolutions.adapters.admob.AdMobBridge
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener

/**
 * The custom event AdMob's settings name. AdMob hands it the server parameter of a price step;
 * AdMobBridge prices the bidding unit with it. A price too low fills the request here, which stops
 * AdMob's waterfall (and counts as no fill); otherwise it answers no fill and AdMob goes on.
 */
class AEvent : Adapter(), CustomEventBanner, CustomEventInterstitial, MediationRewardedAd {
    /**
     * Set only after a filled interstitial load; showInterstitial passes whatever is held, which
     * is null if no fill happened.
     */
    private var interstitialListener: CustomEventInterstitialListener? = null
    /**
     * Holds the callback returned by callback.onSuccess, which is where show events are reported.
     */
    private var rewardedCallback: MediationRewardedAdCallback? = null

    override fun requestBannerAd(
        context: Context,
        listener: CustomEventBannerListener,
        serverParameter: String?,
        size: AdSize,
        mediationAdRequest: MediationAdRequest?,
        customEventExtras: Bundle?
    ) {
        // A null view means AdMobBridge decided this parameter does not fill.
        val view = AdMobBridge.createBannerView(context, serverParameter)
        if (view == null) listener.onAdFailedToLoad(AdMobBridge.noFillError)
        else listener.onAdLoaded(view)
    }

    override fun requestInterstitialAd(
        context: Context,
        listener: CustomEventInterstitialListener,
        serverParameter: String?,
        mediationAdRequest: MediationAdRequest?,
        customEventExtras: Bundle?
    ) {
        // 2 is the type code the adapters use for interstitial units; a true result fills the
        // request.
        if (AdMobBridge.dispatchResponse(serverParameter, 2)) {
            interstitialListener = listener
            listener.onAdLoaded()
        } else {
            listener.onAdFailedToLoad(AdMobBridge.noFillError)
        }
    }

    override fun showInterstitial() {
        AdMobBridge.reportCustomEventEvents(interstitialListener)
    }

    override fun loadRewardedAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        // The rewarded API has no serverParameter argument, so the same value is read from the
        // configuration bundle under AdMob's custom event field.
        val parameter = configuration.serverParameters
            .getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD)
        if (AdMobBridge.dispatchResponse(parameter, 4)) {
            // onSuccess returns the callback for show events; it is kept so showAd can report
            // through it.
            rewardedCallback = callback.onSuccess(this)
        } else {
            callback.onFailure(AdMobBridge.noFillError)
        }
    }

    override fun showAd(context: Context) {
        AdMobBridge.reportFullScreenEvents(rewardedCallback)
    }

    /**
     * After this, a show call passes null to AdMobBridge.
     */
    override fun onDestroy() {
        interstitialListener = null
        rewardedCallback = null
    }

    /**
     * Nothing to pause or resume; the class keeps no view, only the two listener references.
     */
    override fun onPause() {}

    override fun onResume() {}
}
