/*
 * Loads and shows an AdMob rewarded ad for the mediation layer and turns the earned reward into
 * onAdCompleted. requestAd defers to requestMainThread, and onRequestMainThread starts
 * RewardedAd.load. Its callback stores the ad through setRewardedAd, checks it with
 * AdMobBridge.verifyResponse, or maps load error codes to onAdFailedToLoad with a delay. The agent
 * passes itself to show as the OnUserEarnedRewardListener, so the reward event comes back to
 * onUserEarnedReward, while full-screen events go to the shared AdMobFullScreenListener.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class RewardedAdAgent(
    private val adUnit: String,
    private val request: AdRequest)
    : MediationAgent(), OnUserEarnedRewardListener {
    /**
     * The loaded ad. It is null before a load succeeds, after a rejected response, and after
     * disposeAd.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * A single listener per agent, attached to the ad each time it is shown.
     */
    private val callback = AdMobFullScreenListener(this)

    override fun getVersionInfo(): String = "20.5.0"

    /**
     * Requires both the base state and a held ad, because clearing the field alone must make the
     * agent uncached.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && rewardedAd != null

    override fun requestAd() = requestMainThread()

    override fun showAd() {
        // Throws NullPointerException when no ad is held.
        val rewardedAd = rewardedAd!!
        rewardedAd.fullScreenContentCallback = callback
        // Passing this agent as the reward listener routes the reward to onUserEarnedReward.
        rewardedAd.show(findActivity(), this)
    }

    override fun disposeAd() {
        // The callback is detached and the ad dropped before the base disposal runs.
        rewardedAd?.fullScreenContentCallback = null
        rewardedAd = null
        super.disposeAd()
    }

    override fun onRequestMainThread() {
        RewardedAd.load(getContextService().context, adUnit, request,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // Stored before verifyResponse, whose load report reaches the worker thread
                    // at once and finds the agent cached only with the ad held.
                    setRewardedAd(ad)
                    // On rejection, the field is cleared, then the ad is shown at once with this
                    // agent as reward listener but without the full-screen callback. Any throw is
                    // ignored.
                    if (!AdMobBridge.verifyResponse(this@RewardedAdAgent, ad.responseInfo)) {
                        setRewardedAd(null)
                        try {
                            ad.show(findActivity(), this@RewardedAdAgent)
                        } catch (ignored: Throwable) {
                        }
                    }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    when (error.code) {
                        // An internal error waits 300 seconds (5 * 60) and no fill 120 (2 * 60)
                        // before the next request. Other codes omit the delay.
                        AdRequest.ERROR_CODE_INTERNAL_ERROR ->
                            this@RewardedAdAgent.onAdFailedToLoad(error.message, 5 * 60.0f)
                        AdRequest.ERROR_CODE_NO_FILL ->
                            this@RewardedAdAgent.onAdFailedToLoad("No Fill", 2 * 60.0f)
                        else -> this@RewardedAdAgent.onAdFailedToLoad(error.message)
                    }
                }
            })
    }

    /**
     * Earning the reward is the event that counts the ad as completed, whatever the RewardItem
     * holds.
     */
    override fun onUserEarnedReward(reward: RewardItem) {
        onAdCompleted()
    }

    /**
     * Used by the load callback. Null marks the agent as not cached.
     */
    fun setRewardedAd(ad: RewardedAd?) {
        rewardedAd = ad
    }
}
