/*
 * Loads an AppLovin incentivized interstitial for one zone. Each request creates a new object and
 * preloads it, with this agent as the load listener. On show, the agent is passed as the reward,
 * display and click listener. An over-quota, rejected or failed-validation reward is only logged
 * as a warning and never reports completion.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Completed only when AppLovin verifies the reward.
 */
internal class AppLovinRewardedAgent(private val zoneId: String, private val sdk: AppLovinSdk) :
    MediationAgent(), AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdDisplayListener,
    AppLovinAdClickListener {

    private var incentivized: AppLovinIncentivizedInterstitial? = null

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    /**
     * Readiness comes from the SDK object, not from any state this agent clears after showing.
     */
    override fun isAdCached(): Boolean =
        super.isAdCached() && incentivized?.isAdReadyToDisplay == true

    override fun onRequestMainThread() {
        // Each request replaces the stored object with a fresh one.
        val ad = AppLovinIncentivizedInterstitial.create(zoneId, sdk)
        incentivized = ad
        ad.preload(this)
    }

    override fun adReceived(ad: AppLovinAd) = onAdLoaded()

    override fun failedToReceiveAd(errorCode: Int) = reportLoadError(errorCode)

    override fun showAd() {
        // The !! needs a prior request. The null slot is the video playback listener, which this
        // agent does not implement.
        incentivized!!.show(findActivity(), this, null, this, this)
    }

    override fun userRewardVerified(ad: AppLovinAd, response: Map<String, String>) = onAdCompleted()

    override fun userOverQuota(ad: AppLovinAd, response: Map<String, String>) =
        warning("Reward over quota")

    override fun userRewardRejected(ad: AppLovinAd, response: Map<String, String>) =
        warning("Reward rejected")

    override fun validationRequestFailed(ad: AppLovinAd, errorCode: Int) =
        warning("Reward validation failed: $errorCode")

    override fun adDisplayed(ad: AppLovinAd) = onAdShown()

    /**
     * Closing leaves incentivized set; whether it counts as cached then depends only on the SDK's
     * ready flag.
     */
    override fun adHidden(ad: AppLovinAd) = onAdClosed()

    override fun adClicked(ad: AppLovinAd) = onAdClicked()

    override fun disposeAd() {
        super.disposeAd()
        incentivized = null
    }
}
