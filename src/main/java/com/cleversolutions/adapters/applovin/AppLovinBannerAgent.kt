/*
 * Loads AppLovin banners for one zone into a single AppLovinAdView. The view is built on the main
 * thread at the first request and reused afterwards. Load results and clicks come back through
 * listeners the agent registers on the view. Showing resumes the view and hiding pauses it.
 * Disposing destroys it on the main thread and drops the reference.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationBannerAgent

internal class AppLovinBannerAgent(private val zoneId: String, private val sdk: AppLovinSdk) :
    MediationBannerAgent(), AppLovinAdLoadListener, AppLovinAdClickListener {

    override var view: AppLovinAdView? = null

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    /**
     * super.requestAd runs first, then the view work is moved to the main thread.
     */
    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // loadedSizeIndex 1 picks the leaderboard, any other value the banner size. The size is
        // fixed when the view is built, so a later index change does not resize an existing view.
        val view = view ?: AppLovinAdView(
            sdk, if (loadedSizeIndex == 1) AppLovinAdSize.LEADER else AppLovinAdSize.BANNER, zoneId, context
        ).also {
            it.setAdLoadListener(this)
            it.setAdClickListener(this)
            it.layoutParams = createLayoutParams()
            view = it
        }
        view.loadNextAd()
    }

    override fun adReceived(ad: AppLovinAd) = onAdLoaded()

    override fun failedToReceiveAd(errorCode: Int) = reportLoadError(errorCode)

    override fun adClicked(ad: AppLovinAd) = onAdClicked()

    override fun showAd() {
        super.showAd()
        view?.resume()
    }

    override fun hideAd() {
        view?.pause()
        super.hideAd()
    }

    /**
     * The view is handed to destroyMainThread before the reference is cleared, and the next
     * request builds a new one.
     */
    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    /**
     * Targets of other types are ignored.
     */
    override fun onDestroyMainThread(target: Any) {
        if (target is AppLovinAdView) target.destroy()
    }
}
