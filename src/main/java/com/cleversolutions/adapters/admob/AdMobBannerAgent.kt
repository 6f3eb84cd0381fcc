/*
 * Drives a Google Mobile Ads banner for the mediation layer. requestAd creates and sizes an AdView
 * when none exists, sets the refresh behaviour and schedules onRequestMainThread, which attaches a
 * BannerAdListener and loads the request. Listener events flow back into the agent. A load failure
 * or disposeAd destroys the AdView on the main thread and clears it, so the next requestAd builds
 * a fresh one.
 */
package com.cleversolutions.adapters.admob

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import androidx.annotation.MainThread
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class AdMobBannerAgent(
    private val adUnitId: String,
    private val request: AdRequest,
    private val refreshDisabled: Boolean,
) : MediationBannerAgent(refreshDisabled) {
    private var adView: AdView? = null

    /**
     * The three fixed sizes map one to one, and adaptive sizes get an anchored adaptive size for
     * the requested width. Any other size falls back to the standard banner.
     */
    private fun toAdMobSize(size: com.cleversolutions.ads.AdSize, service: ContextService): AdSize {
        return when {
            size == com.cleversolutions.ads.AdSize.BANNER -> AdSize.BANNER
            size == com.cleversolutions.ads.AdSize.LEADERBOARD -> AdSize.LEADERBOARD
            size == com.cleversolutions.ads.AdSize.MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
            size.isAdaptive -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                service.context, size.width
            )
            else -> AdSize.BANNER
        }
    }

    override val view: AdView?
        get() = adView

    override fun getVersionInfo() = "20.5.0"

    override fun requestAd() {
        // An AdView is kept across requests and rebuilt only after a failure or disposeAd has
        // cleared it.
        if (view == null) {
            destroyMainThread(view)
            val adView = AdView(contextService.context)
            this.adView = adView
            adView.setBackgroundColor(Color.TRANSPARENT)
            adView.adSize = toAdMobSize(size, contextService)
            adView.adUnitId = adUnitId
        }
        // When refresh is allowed, the agent becomes refreshable if it is overpriced or the
        // configured interval is under 30. For example, an interval of 20 makes it refreshable,
        // while 45 does so only if the agent is overpriced.
        if (!refreshDisabled) setRefreshable(isOverpriced() || adSettings.bannerRefreshInterval < 30)
        super.requestAd()
        // The actual load runs later, in onRequestMainThread.
        requestMainThread()
    }

    @MainThread
    @SuppressLint("MissingPermission")
    override fun onRequestMainThread() {
        val adView = view!!
        adView.visibility = View.VISIBLE
        // If the visibility does not take effect, the thrown Error aborts the load.
        if (adView.visibility != View.VISIBLE) throw Error("Ad blocked by OS")
        // The view stays paused while loading; showAd resumes it and hideAd pauses it again.
        adView.pause()

        // A new listener per request binds the current AdView, so responseInfo is read from the
        // view that did the load.
        adView.adListener = BannerAdListener(adView, this)
        adView.loadAd(request)
    }

    override fun showAd() {
        super.showAd()
        view!!.resume()
    }

    override fun hideAd() {
        view?.pause()
        super.hideAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        adView = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only AdView targets are destroyed here; any other target gets only the base handling.
        if (target is AdView) target.destroy()
    }

    override fun onAdFailedToLoad(errMsg: String?, delay: Float) {
        // The failed view is destroyed and dropped so the next requestAd builds a new one.
        destroyMainThread(view)
        adView = null
        super.onAdFailedToLoad(errMsg, delay)
    }

    class BannerAdListener(
        private val adView: AdView,
        private val agent: AdMobBannerAgent
    ) : AdListener() {

        override fun onAdLoaded() {
            // verifyResponse chooses between onAdLoaded and onAdFailedToLoad from the response's
            // adapter class name.
            AdMobBridge.verifyResponse(agent, adView.responseInfo)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // Internal errors pass a delay of 300 and no-fill passes 120. Other codes call the
            // overload without a delay.
            when (error.code) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> agent.onAdFailedToLoad(error.message, 300f)
                AdRequest.ERROR_CODE_NO_FILL -> agent.onAdFailedToLoad("No Fill", 120f)
                else -> agent.onAdFailedToLoad(error.message)
            }
        }

        override fun onAdClicked() {
            agent.onAdClicked()
        }

        /**
         * Opening the banner is reported to the agent as shown.
         */
        override fun onAdOpened() {
            agent.onAdShown()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }
    }
}
