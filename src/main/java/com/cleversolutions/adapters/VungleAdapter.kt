/*
 * Connects Vungle. The app id is taken from "AppID" once, and initMain starts the SDK with this
 * adapter as its callback. Success or error is reported from that callback. A medium rectangle
 * gets a native agent and every other banner size a plain banner agent. Rewarded ads reuse the
 * interstitial agent.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.vungle.VungleBannerAgent
import com.cleversolutions.adapters.vungle.VungleInterstitialAgent
import com.cleversolutions.adapters.vungle.VungleNativeAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.vungle.warren.InitCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

/**
 * Vungle: app "AppID", placements "banner_id", "mrec_id" (a native MREC), "inter_id" and
 * "reward_id". The interstitial agent also serves rewarded ads.
 */
class VungleAdapter : MediationAdapter("Vungle"), InitCallback {

    /**
     * Returns a fixed string rather than querying the SDK.
     */
    override fun getVersionAndVerify(): String = "6.10.3"

    override fun prepareSettings(info: MediationInfo) {
        if (getAppID().isEmpty()) setAppID(info.readSettings().optString("AppID"))
    }

    override fun initMain() {
        Vungle.init(getAppID(), contextService.context, this)
    }

    override fun onSuccess() = onInitialized(true, "")

    /**
     * A null exception is reported as "Unknown error".
     */
    override fun onError(exception: VungleException?) =
        onInitialized(false, exception?.localizedMessage ?: "Unknown error")

    /**
     * Auto-cached placements are only logged; no agent is told about them.
     */
    override fun onAutoCacheAdAvailable(placementId: String?) = log("Cached $placementId")

    /**
     * Unlike the other adapters, this lookup passes the size through and true as the last flag.
     */
    private fun placement(info: MediationInfo, type: Int, size: AdSize?): String =
        info.value(getRemoteField(type, size, false, true)!!, "")

    /**
     * AdSize equality compares width, height and the adaptive flag, so only a non-adaptive 300x250
     * takes the native path.
     */
    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        if (size == AdSize.MEDIUM_RECTANGLE) VungleNativeAgent(placement(info, 1, size), null)
        else VungleBannerAgent(placement(info, 1, size), null)

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        VungleInterstitialAgent(placement(info, 2, null), null)

    override fun initRewarded(info: MediationInfo): MediationAgent =
        VungleInterstitialAgent(placement(info, 4, null), null)
}
