/*
 * Adapts InMobiInterstitial to the mediation fullscreen contract, either directly or as the agent
 * of an InMobiBiddingUnit. createInterstitial builds the ad with the shared listener and stores
 * it. loadBid and onRequestMainThread both reuse that instance, so a preloaded bid is the same ad
 * that is later loaded and shown. With bidding, the request calls preloadManager.load on the
 * fetched ad; without it, the request calls a plain load. InterstitialListener sends fetch results
 * to the bidding unit and load, display, click, dismiss and reward events to this agent.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import androidx.annotation.MainThread
import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import java.util.HashMap

class InMobiInterstitialAgent internal constructor(
    private val placementId: Long,
    bidding: InMobiBiddingUnit?
):
    MediationAgent(), InMobiBiddingUnit.BiddingAgent {
    /**
     * Set by createInterstitial and cleared by disposeAd; showAd and both readiness checks read
     * it.
     */
    private var interstitial: InMobiInterstitial? = null

    private val listener = InterstitialListener(bidding)

    @MainThread
    fun createInterstitial(activity: Activity): InMobiInterstitial {
        val ad = InMobiInterstitial(activity, placementId, listener)
        interstitial = ad

        // Pass the COPPA flag when the audience is tagged
        val tag = getAdSettings().taggedAudience
        // A taggedAudience of 0 leaves extras unset, 1 sends coppa "1", and any other value sends
        // "0".
        if (tag != 0) {
            val extras = HashMap<String, String>()
            extras["coppa"] = if (tag == 1) "1" else "0"
            ad.setExtras(extras)
        }
        return ad
    }

    /**
     * Uses the given context when it is an Activity and falls back to findActivity otherwise, then
     * only preloads to fetch the bid.
     */
    @MainThread
    override fun loadBid(context: Context, bidding: InMobiBiddingUnit) {
        (interstitial ?: createInterstitial(context as? Activity ?: findActivity()))
            .preloadManager.preload()
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial = null
    }

    override fun getVersionInfo(): String {
        return InMobiSdk.getVersion()
    }

    override fun isShowWithoutNetwork(): Boolean {
        return false
    }

    override fun isAdCached(): Boolean {
        // Cached also needs an interstitial object, so after disposeAd it reads false.
        return super.isAdCached() && interstitial != null
    }

    override fun isAdReady(): Boolean {
        // Ready also needs the SDK to report the ad ready; with no interstitial the elvis gives
        // false.
        return super.isAdReady() && interstitial?.isReady ?: false
    }

    override fun onRequestMainThread() {
        // A preloaded interstitial from loadBid is reused, so the bid's ad is the one that gets
        // loaded.
        val ad = interstitial ?: createInterstitial(findActivity())
        if (listener.bidding != null) {
            ad.preloadManager.load()
        } else {
            ad.load()
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // A request must have created the interstitial first; called with none, the !! throws.
        interstitial!!.show()
    }

    private inner class InterstitialListener(val bidding: InMobiBiddingUnit?) :
        InterstitialAdEventListener() {
        override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
            bidding?.onBidLoaded(this@InMobiInterstitialAgent, info)
        }

        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
            onAdLoaded()
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
            onAdShown()
        }

        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            // Any display failure is reported as an Internal show failure.
            showFailed("Internal")
        }

        override fun onAdDismissed(ad: InMobiInterstitial) {
            onAdClosed()
        }

        override fun onAdClicked(ad: InMobiInterstitial, map: Map<Any, Any>) {
            this@InMobiInterstitialAgent.onAdClicked()
        }

        override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            bidding?.onBidFailed(this@InMobiInterstitialAgent, status)
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            // Load failures go to InMobiErrorMapper with this agent, whether or not bidding is in
            // use.
            InMobiErrorMapper.reportLoadError(this@InMobiInterstitialAgent, status)
        }

        override fun onRewardsUnlocked(ad: InMobiInterstitial, map: Map<Any, Any>) {
            // Unlocked rewards are reported as completion of the ad.
            onAdCompleted()
        }
    }
}
