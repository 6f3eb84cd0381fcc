/*
 * Drives a Unity full-screen placement. requestAd schedules UnityAds.load on the main thread, and
 * the load and show listener callbacks become the base agent's loaded, failed, clicked, completed
 * and closed events. Only the show-failure callback compares the placement argument with this
 * agent's placement.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.ads.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.core.properties.SdkProperties

class UnityInterstitialAgent(private val placementId: String) : MediationAgent(),
    IUnityAdsLoadListener, IUnityAdsShowListener {

    override fun getVersionInfo(): String = SdkProperties.getVersionName()

    override fun onRequestMainThread() {
        UnityAds.load(placementId, this)
    }

    override fun onUnityAdsAdLoaded(placementId: String?) {
        onAdLoaded()
    }

    override fun onUnityAdsFailedToLoad(
        placementId: String?,
        error: UnityAds.UnityAdsLoadError?,
        message: String?
    ) {
        if (error == UnityAds.UnityAdsLoadError.NO_FILL)
            onAdFailedToLoad("No Fill")
        else
            onAdFailedToLoad(message)
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowComplete(
        placementId: String?,
        state: UnityAds.UnityAdsShowCompletionState?
    ) {
        // Completion is reported only for the COMPLETED state, but the close is reported for every
        // finish state, skipped ones included.
        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED)
            onAdCompleted()
        onAdClosed()
    }

    override fun onUnityAdsShowFailure(
        placementId: String?,
        error: UnityAds.UnityAdsShowError?,
        message: String?
    ) {
        // Failures for another placement, or those with no error or message, are dropped without
        // any callback.
        if (this.placementId != placementId || error == null || message == null) return
        // An INTERNAL_ERROR whose message contains "Show Invocation Timeout" is also dropped;
        // every other combination reaches showFailed.
        if (error != UnityAds.UnityAdsShowError.INTERNAL_ERROR
            || message.indexOf("Show Invocation Timeout") < 0
        ) {
            showFailed(error.name + " " + message)
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        val activity = findActivity()
        // Throws before any callback if the activity is finishing.
        if (activity.isFinishing) {
            throw Exception("Target activity is finishing")
        }
        // onAdShown fires before UnityAds.show is called, so a show that later fails has already
        // been reported as shown.
        onAdShown()
        UnityAds.show(activity, placementId, this)
    }

    override fun onUnityAdsShowStart(placementId: String?) {
    }

}
