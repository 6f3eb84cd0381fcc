/*
 * Loads one AppLovin interstitial for a zone through the ad service. The returned ad is held until
 * it is hidden, a load fails or the agent is disposed. showAd creates a new dialog for the current
 * activity on each call. The dialog's display and click events are wired back to this agent.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class AppLovinInterstitialAgent(private val zoneId: String, private val sdk: AppLovinSdk) :
    MediationAgent(), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

    private var ad: AppLovinAd? = null

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    /**
     * ad becomes null on hide, so a closed ad no longer counts as cached.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && ad != null

    override fun onRequestMainThread() {
        sdk.adService.loadNextAdForZoneId(zoneId, this)
    }

    override fun adReceived(ad: AppLovinAd) {
        this.ad = ad
        onAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        ad = null
        reportLoadError(errorCode)
    }

    override fun showAd() {
        val dialog = AppLovinInterstitialAd.create(sdk, findActivity())
        dialog.setAdDisplayListener(this)
        dialog.setAdClickListener(this)
        // The !! needs a loaded ad; showing without one throws.
        dialog.showAndRender(ad!!)
    }

    override fun adDisplayed(ad: AppLovinAd) = onAdShown()

    override fun adHidden(ad: AppLovinAd) {
        this.ad = null
        onAdClosed()
    }

    override fun adClicked(ad: AppLovinAd) = onAdClicked()

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }
}
