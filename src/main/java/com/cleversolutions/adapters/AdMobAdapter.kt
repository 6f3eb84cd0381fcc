/*
 * Connects the Google Mobile Ads SDK to the mediation framework. initMain starts MobileAds, and
 * the completion callback reports initialization. Each init method builds an agent or bidding unit
 * from a unit id found in the network's settings. Plain agents look up the key with type code 1, 2
 * or 4. Bidding units use the bidding form of the key and are skipped when it holds no id.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.admob.AdMobBannerAgent
import com.cleversolutions.adapters.admob.AdMobBiddingUnit
import com.cleversolutions.adapters.admob.InterstitialAdAgent
import com.cleversolutions.adapters.admob.RewardedAdAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 * AdMob: unit ids "banner_id", "inter_id", "reward_id" and bidding units "<type>_rtb".
 */
class AdMobAdapter : MediationAdapter("AdMob"), OnInitializationCompleteListener {

    /**
     * Returns a fixed string rather than querying the SDK.
     */
    override fun getVersionAndVerify(): String = "20.5.0"

    override fun initMain() {
        MobileAds.initialize(contextService.context, this)
    }

    /**
     * Success is reported whatever the per-adapter states inside status are.
     */
    override fun onInitializationComplete(status: InitializationStatus) {
        onInitialized(true, "")
    }

    /**
     * The !! needs getRemoteField to return a key for the non-bidding types 1, 2 and 4; a null
     * would throw.
     */
    private fun unitId(info: MediationInfo, type: Int): String =
        info.value(getRemoteField(type, null, false, false)!!, "")

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        AdMobBannerAgent(unitId(info, 1), AdRequest.Builder().build(), false)

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        InterstitialAdAgent(unitId(info, 2), AdRequest.Builder().build())

    override fun initRewarded(info: MediationInfo): MediationAgent =
        RewardedAdAgent(unitId(info, 4), AdRequest.Builder().build())

    /**
     * Returns null, so no bidding unit is added, when there is no key for this type and size or no
     * id is stored under it. Each unit gets its own new AdRequest.
     */
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        val key = getRemoteField(type, size, true, false) ?: return null
        val unitId = info.readSettings().optString(key)
        if (unitId.isEmpty()) return null
        return AdMobBiddingUnit(type, info, unitId, AdRequest.Builder().build())
    }
}
