/*
 * Drives SuperAwesome interstitial or video ads through the SDK's static, placement-keyed calls,
 * chosen by isVideo. A request moves to the main thread, where a placement the SDK already holds
 * is reported loaded at once and any other placement is loaded. showAd sets showing and plays the
 * ad. SDK events are fed in through handleEvent, which forwards display events only while showing
 * is true. A close or show failure clears that flag, so later events for the same show are
 * ignored.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.ads.mediation.MediationAgent
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

class SuperAwesomeFullscreenAgent internal constructor(
    private val placementId: Int,
    private val isVideo: Boolean,
    private val closeButtonWarning: Boolean
) :
    MediationAgent() {
    /**
     * True from showAd until adClosed or adFailedToShow; it gates the shown, clicked, ended,
     * failed and closed events.
     */
    private var showing = false

    override fun getVersionInfo(): String {
        return SAVersion.getSDKVersion(null)
    }

    override fun isAdReady(): Boolean {
        // Combines the base state with the SDK's own availability check for this placement.
        return super.isAdReady() && checkAdReadyMainThread()
    }

    override fun isAdReadyMainThread(): Boolean {
        return if (isVideo) {
            SAVideoAd.hasAdAvailable(placementId)
        } else {
            SAInterstitialAd.hasAdAvailable(placementId)
        }
    }

    override fun isShowWithoutNetwork(): Boolean {
        return false
    }

    override fun onRequestMainThread() {
        // A placement the SDK already holds is reported loaded without a new load call.
        if (isAdReadyMainThread())
            onAdLoaded()
        else if (isVideo)
            SAVideoAd.load(placementId, findActivity())
        else
            SAInterstitialAd.load(placementId, findActivity())
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        showing = true
        if (isVideo) {
            // The warning flag is applied to the video SDK on every show, before play.
            SAVideoAd.setCloseButtonWarning(closeButtonWarning)
            SAVideoAd.play(placementId, findActivity())
        } else {
            SAInterstitialAd.play(placementId, findActivity())
        }
    }

    fun handleEvent(event: SAEvent?) {
        when (event) {
            SAEvent.adLoaded,
            SAEvent.adAlreadyLoaded -> onAdLoaded()
            SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
            SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
            SAEvent.adShown -> {
                if (showing) onAdShown()
            }
            SAEvent.adClicked -> {
                if (showing) onAdClicked()
            }
            SAEvent.adEnded -> {
                // Completion is reported only when closeButtonWarning is on; with it off, adEnded
                // is dropped.
                if (showing && closeButtonWarning)
                    onAdCompleted()
            }
            // showing is cleared first, so a later adClosed for the same show is ignored.
            SAEvent.adFailedToShow -> if (showing) {
                showing = false
                showFailed("Internal")
            }
            SAEvent.adClosed -> {
                if (showing) {
                    showing = false
                    onAdClosed()
                }
            }
            else -> {
            }
        }
    }
}
