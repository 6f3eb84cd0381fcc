/*
 * Connects the InMobi SDK. prepareSettings takes the account id from the settings when none is set
 * yet. initMain passes that id with a GDPR consent object, and the SDK's callback reports the
 * result. Placement ids are parsed as numbers. Rewarded units reuse the interstitial agent with
 * the rewarded placement.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.inmobi.InMobiBannerAgent
import com.cleversolutions.adapters.inmobi.InMobiBiddingUnit
import com.cleversolutions.adapters.inmobi.InMobiInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import org.json.JSONObject

/**
 * InMobi: account "AccountID", placements "banner_id", "inter_id", "reward_id" and bidding
 * placements "<type>_rtb". The interstitial agent also serves rewarded ads.
 */
class InMobiAdapter : MediationAdapter("InMobi"), SdkInitializationListener {

    override fun getVersionAndVerify(): String = InMobiSdk.getVersion()

    override fun prepareSettings(info: MediationInfo) {
        // Only the first settings that supply an id take effect; later calls leave the app id
        // unchanged.
        if (getAppID().isEmpty()) setAppID(info.readSettings().optString("AccountID"))
    }

    override fun initMain() {
        val consent = JSONObject()
        // By the AdsSettings codes, 0 (unset) leaves the object empty, 1 puts true and 2 puts
        // false.
        if (settings.userConsent != 0) {
            consent.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, settings.userConsent == 1)
        }
        InMobiSdk.init(contextService.context, getAppID(), consent, this)
    }

    /**
     * A null error counts as success; otherwise its message goes along with the failure.
     */
    override fun onInitializationComplete(error: Error?) {
        onInitialized(error == null, error?.message ?: "")
    }

    /**
     * For example, "12345" gives 12345, while "abc" or an empty value gives 0.
     */
    private fun placement(info: MediationInfo, key: String): Long =
        info.value(key, "").toLongOrNull() ?: 0L

    /**
     * Only the banner passes its size into the key lookup; the interstitial and rewarded lookups
     * pass null.
     */
    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        InMobiBannerAgent(placement(info, getRemoteField(1, size, false, false)!!), null)

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        InMobiInterstitialAgent(placement(info, getRemoteField(2, null, false, false)!!), null)

    override fun initRewarded(info: MediationInfo): MediationAgent =
        InMobiInterstitialAgent(placement(info, getRemoteField(4, null, false, false)!!), null)

    /**
     * Bidding is skipped unless the placement parses to a positive number, so a 0 from a bad value
     * never reaches InMobiBiddingUnit.
     */
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        val key = getRemoteField(type, size, true, false) ?: return null
        val placementId = placement(info, key)
        if (placementId <= 0L) return null
        return InMobiBiddingUnit(type, info, placementId)
    }
}
