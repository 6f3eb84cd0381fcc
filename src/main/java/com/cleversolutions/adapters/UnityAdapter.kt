/*
 * Connects Unity Ads. prepareSettings takes the game id from "GameID" when none is set yet.
 * initMain starts the SDK in test mode only when DebugFlags reports true. The two init callbacks
 * report success or failure. Placements are strings read under the keys from getRemoteField, and
 * rewarded ads reuse the interstitial agent.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.unity.UnityBannerAgent
import com.cleversolutions.adapters.unity.UnityInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.mediation.DebugFlags
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.core.properties.SdkProperties

/**
 * Unity Ads: game "GameID", placements "banner_id", "inter_id" and "reward_id". The interstitial
 * agent also serves rewarded ads.
 */
class UnityAdapter : MediationAdapter("Unity"), IUnityAdsInitializationListener {

    override fun getVersionAndVerify(): String = SdkProperties.getVersionName()

    override fun prepareSettings(info: MediationInfo) {
        if (getAppID().isEmpty()) setAppID(info.readSettings().optString("GameID"))
    }

    override fun initMain() {
        // The == true comparison turns a null from isTestMode into false.
        UnityAds.initialize(contextService.context, getAppID(), DebugFlags.isTestMode() == true, this)
    }

    override fun onInitializationComplete() = onInitialized(true, "")

    /**
     * Both nullable parts go into the message as they are, so a missing one prints as "null".
     */
    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) =
        onInitialized(false, "$error $message")

    /**
     * The !! needs a key for types 1, 2 and 4; a null would throw.
     */
    private fun placement(info: MediationInfo, type: Int): String =
        info.value(getRemoteField(type, null, false, false)!!, "")

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        UnityBannerAgent(placement(info, 1))

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        UnityInterstitialAgent(placement(info, 2))

    override fun initRewarded(info: MediationInfo): MediationAgent =
        UnityInterstitialAgent(placement(info, 4))
}
