/*
 * Serves MAX banners for an AppLovinBiddingUnit through one MaxAdView. The view is built on the
 * main thread at the first request and reused afterwards. The last MaxAd or MaxError is kept in
 * the fields declared by AppLovinBiddingUnit.MaxAgent. Expand and collapse callbacks toggle
 * refreshPaused for the base class.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationBannerAgent

/**
 * MAX's own refresh is stopped; the SDK refreshes the banner, paused while it is expanded.
 */
internal class BiddingBannerAgent(private val unit: AppLovinBiddingUnit) :
    MediationBannerAgent(true), MaxAdViewAdListener, AppLovinBiddingUnit.MaxAgent {

    override var view: MaxAdView? = null
    override var maxAd: MaxAd? = null
    override var maxError: MaxError? = null

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Index 1 gives a leaderboard, 2 a medium rectangle, and anything else a standard banner.
        // The format is fixed at creation, so a later index change does not alter an existing
        // view.
        val format = when (loadedSizeIndex) {
            1 -> MaxAdFormat.LEADER
            2 -> MaxAdFormat.MREC
            else -> MaxAdFormat.BANNER
        }
        val view = view ?: MaxAdView(unit.unitId, format, unit.sdk, context).also {
            it.setListener(this)
            it.stopAutoRefresh()
            it.layoutParams = createLayoutParams()
            view = it
        }
        view.loadAd()
    }

    /**
     * A success clears any earlier error and a failure clears any earlier ad, so the two are never
     * both set after a load callback.
     */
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

    override fun onAdHidden(ad: MaxAd) = onAdClosed()

    override fun onAdClicked(ad: MaxAd) = onAdClicked()

    /**
     * A display failure is only logged; no show failure is reported.
     */
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = warning("Display failed: ${error.message}")

    override fun onAdExpanded(ad: MaxAd) = refreshPaused.set(true)

    override fun onAdCollapsed(ad: MaxAd) = refreshPaused.set(false)

    /**
     * The view is destroyed on the main thread, and the next request builds a new one.
     */
    override fun disposeAd() {
        super.disposeAd()
        maxAd = null
        destroyMainThread(view)
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        if (target is MaxAdView) target.destroy()
    }
}
