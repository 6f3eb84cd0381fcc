/*
 * Loads and shows an AdMob interstitial for the mediation layer. requestAd defers to
 * requestMainThread, and onRequestMainThread starts InterstitialAd.load. The load callback stores
 * the ad through setInterstitialAd before checking it with AdMobBridge.verifyResponse, or maps
 * load error codes to onAdFailedToLoad with a delay. isAdCached, showAd and disposeAd all work on
 * the one interstitialAd field, so the agent counts as ready only while that field holds an ad.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class InterstitialAdAgent(
    private val adUnit: String,
    private val request: AdRequest
) : MediationAgent() {

    /**
     * The loaded ad. It is null before a load succeeds, after verifyResponse rejects a response,
     * and after disposeAd.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * One listener is made per agent and attached to each ad at show time, so full-screen events
     * from any shown ad report to this agent.
     */
    private val callback = AdMobFullScreenListener(this)

    override fun getVersionInfo() = "20.5.0"

    /**
     * Both checks must pass: the base state alone would still read cached after a rejected
     * response or disposeAd has cleared the field.
     */
    override fun isAdCached() = super.isAdCached() && interstitialAd != null

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Requires a held ad: when interstitialAd is null, the !! throws NullPointerException.
        val interstitialAd = interstitialAd!!
        // The callback is attached before show so that events raised by this show reach the agent.
        interstitialAd.fullScreenContentCallback = callback
        interstitialAd.show(findActivity())
    }

    override fun disposeAd() {
        super.disposeAd()
        // Detaching the callback keeps the dropped ad from reporting further events to this agent.
        interstitialAd?.fullScreenContentCallback = null
        interstitialAd = null
    }

    override fun onRequestMainThread() {
        InterstitialAd.load(
            getContextService().context,
            adUnit,
            request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // Stored before verifyResponse, whose load report reaches the worker thread
                    // at once and finds the agent cached only with the ad held.
                    setInterstitialAd(ad)
                    // On rejection, the field is cleared so isAdCached turns false, and the ad is
                    // then shown at once without the agent's listener. Any throw from findActivity
                    // or show is swallowed.
                    if (!AdMobBridge.verifyResponse(this@InterstitialAdAgent, ad.responseInfo)) {
                        setInterstitialAd(null)
                        try {
                            ad.show(findActivity())
                        } catch (ignored: Throwable) {
                        }
                    }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // An internal error waits 300 seconds (5 * 60) and no fill 120 (2 * 60) before
                    // the next request. Other codes omit the delay.
                    when (error.code) {
                        AdRequest.ERROR_CODE_INTERNAL_ERROR ->
                            this@InterstitialAdAgent.onAdFailedToLoad(error.message, 5 * 60.0f)
                        AdRequest.ERROR_CODE_NO_FILL ->
                            this@InterstitialAdAgent.onAdFailedToLoad("No Fill", 2 * 60.0f)
                        else -> this@InterstitialAdAgent.onAdFailedToLoad(error.message)
                    }
                }
            })
    }

    /**
     * Called by the load callback. Passing null marks the agent as not cached.
     */
    fun setInterstitialAd(ad: InterstitialAd?) {
        interstitialAd = ad
    }
}
