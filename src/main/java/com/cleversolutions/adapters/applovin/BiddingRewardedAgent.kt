/*
 * Loads a MAX rewarded ad for an AppLovinBiddingUnit. The object from getInstance is obtained at
 * the first request and reused for later loads. The held MaxAd makes the agent cached, and hiding,
 * a load failure or disposal clears it. Display failures are reported as show failures.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Completed only when MAX rewards the user.
 */
internal class BiddingRewardedAgent(private val unit: AppLovinBiddingUnit) :
    MediationAgent(), MaxRewardedAdListener, AppLovinBiddingUnit.MaxAgent {

    private var ad: MaxRewardedAd? = null
    override var maxAd: MaxAd? = null
    override var maxError: MaxError? = null

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    override fun isAdCached(): Boolean = super.isAdCached() && maxAd != null

    override fun onRequestMainThread() {
        // MaxRewardedAd comes from a factory rather than a constructor; the result is kept so
        // later loads skip this step.
        val ad = ad ?: MaxRewardedAd.getInstance(unit.unitId, unit.sdk, findActivity()).also {
            it.setListener(this)
            ad = it
        }
        ad.loadAd()
    }

    override fun onAdLoaded(ad: MaxAd) {
        maxAd = ad
        maxError = null
        onAdLoaded()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        maxAd = null
        maxError = error
        reportLoadError(error.code)
    }

    override fun onAdDisplayed(ad: MaxAd) = onAdShown()

    /**
     * Clearing maxAd makes isAdCached false until the next load succeeds.
     */
    override fun onAdHidden(ad: MaxAd) {
        maxAd = null
        onAdClosed()
    }

    override fun onAdClicked(ad: MaxAd) = onAdClicked()

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = onAdCompleted()

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = showFailed(error.message)

    override fun showAd() {
        // The !! needs a prior request; before one, ad is null and this throws.
        ad!!.showAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        maxAd = null
        destroyMainThread(ad)
        ad = null
    }

    /**
     * Targets of other types are ignored.
     */
    override fun onDestroyMainThread(target: Any) {
        if (target is MaxRewardedAd) target.destroy()
    }
}
