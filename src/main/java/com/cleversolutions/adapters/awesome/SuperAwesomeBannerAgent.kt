/*
 * Wraps a SuperAwesome SABannerAd as a mediation banner. requestAd builds and loads a fresh view
 * and marks playback as pending. SDK events for the matching placement arrive through onEvent and
 * become loaded, failed or clicked callbacks. resume starts playback once after each request.
 * isAdReady, disposal and failure handling all share the view, and disposal and failure clear it
 * so a later request starts from a new view.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.ads.mediation.MediationBannerAgent
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAVersion

class SuperAwesomeBannerAgent internal constructor(private val placementId: Int) :
    MediationBannerAgent(), SAInterface {

    override var view: SABannerAd? = null
    private var playPending = false

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun getVersionInfo(): String {
        return SAVersion.getSDKVersion(null)
    }

    override fun isAdReady(): Boolean {
        // Ready needs both the base state and a view that holds an ad; with no view the elvis
        // gives false.
        return super.isAdReady() && view?.hasAdAvailable() ?: false
    }

    override fun onAdFailedToLoad(message: String?, delay: Float) {
        // The failed view is cleared before the failure is passed on, so isAdReady reads false for
        // it afterwards.
        destroyMainThread(view)
        view = null
        super.onAdFailedToLoad(message, delay)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only targets that are an SABannerAd are closed; any other target gets just the base
        // handling.
        if (target is SABannerAd) target.close()
    }

    override fun onEvent(placementID: Int, event: SAEvent?) {
        // The listener can hear events for other placements, so only events whose placementID
        // equals this agent's placementId are handled; a show failure is reported as a load
        // failure.
        if (placementId == placementID) {
            when (event) {
                SAEvent.adLoaded,
                SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adFailedToLoad,
                SAEvent.adFailedToShow -> onAdFailedToLoad("Load failed")
                SAEvent.adClicked -> onAdClicked()
                else -> log("Unknown event: $event")
            }
        }
    }

    override fun requestAd() {
        val view = SABannerAd(findActivity())
        view.setId(SAUtils.randomNumberBetween(1000000, 1500000))
        view.setListener(this)
        if (isDemo()) view.setTestMode(true)
        view.setColorTransparent()
        view.layoutParams = createLayoutParams()
        view.load(placementId)
        this.view = view
        // Playback is deferred to resume, which calls play once and clears this flag, so repeated
        // resumes do not replay the banner.
        playPending = true
        super.requestAd()
    }

    override fun resume() {
        super.resume()
        if (playPending) {
            playPending = false
            view?.play(findActivity())
        }
    }
}
