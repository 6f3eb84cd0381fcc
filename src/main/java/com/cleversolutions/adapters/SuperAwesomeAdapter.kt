/*
 * Connects SuperAwesome. initMain starts the SDK and registers this adapter as the listener for
 * both interstitial and video ads, then reports success at once. SDK events arrive keyed only by
 * placement id. So each fullscreen agent is stored under its placement when it is created, and
 * onEvent forwards events to it. The map holds weak references, so it does not keep agents alive.
 * Events for missing agents are logged as warnings.
 */
package com.cleversolutions.adapters

import android.app.Application
import com.cleversolutions.adapters.awesome.SuperAwesomeBannerAgent
import com.cleversolutions.adapters.awesome.SuperAwesomeFullscreenAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd
import java.lang.ref.WeakReference

/**
 * SuperAwesome: placements "banner_id", "inter_id" and "reward_id" (a video). The SDK's
 * interstitial and video events go to the fullscreen agent of their placement.
 */
class SuperAwesomeAdapter : MediationAdapter("SuperAwesome"), SAInterface {
    /**
     * One entry per placement id: a second agent for the same placement replaces the first, and
     * only the newer one gets events. Every read and write locks the map.
     */
    private val fullscreenAgents = HashMap<Int, WeakReference<SuperAwesomeFullscreenAgent>>()

    override fun getVersionAndVerify(): String = SAVersion.getSDKVersion(null)

    override fun initMain() {
        // The cast needs applicationContext to be an Application, or it throws.
        AwesomeAds.init(contextService.context.applicationContext as Application, settings.debugMode)
        // The listeners are set on the SDK classes, not on single ads, so this one adapter
        // receives every placement's events.
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        // No init callback is awaited; success is reported right after these calls.
        onInitialized(true, "")
    }

    override fun onEvent(placementId: Int, event: SAEvent?) {
        // The lock is held only for the lookup; the agent handles the event outside it.
        val agent = synchronized(fullscreenAgents) { fullscreenAgents[placementId]?.get() }
        // The agent is null when none was registered for the placement or it has been garbage
        // collected.
        agent?.handleEvent(event) ?: warning("Event $event for unknown placement $placementId")
    }

    /**
     * A non-numeric or empty id becomes placement 0.
     */
    private fun placement(info: MediationInfo, type: Int): Int =
        info.value(getRemoteField(type, null, false, false)!!, "").toIntOrNull() ?: 0

    private fun fullscreen(placementId: Int, isVideo: Boolean): MediationAgent {
        // isVideo fills both flags, so an interstitial gets false for both and a rewarded video
        // gets true for both.
        val agent = SuperAwesomeFullscreenAgent(placementId, isVideo, isVideo)
        synchronized(fullscreenAgents) { fullscreenAgents[placementId] = WeakReference(agent) }
        return agent
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        SuperAwesomeBannerAgent(placement(info, 1))

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        fullscreen(placement(info, 2), false)

    override fun initRewarded(info: MediationInfo): MediationAgent =
        fullscreen(placement(info, 4), true)
}
