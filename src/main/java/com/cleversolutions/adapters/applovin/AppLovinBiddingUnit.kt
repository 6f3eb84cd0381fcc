/*
 * Runs a MAX load as one bid and reports its price and filling network. bid resets the demand
 * state, builds the agent for the ad type, registers this unit as its load listener and starts the
 * request. onLoaded turns the MaxAd into an eCPM and a normalized network name, then matches that
 * name against the MediationInfo list filled by onConnectingMediation. onFailedToLoad maps the MAX
 * error to a BiddingError. Both handlers cast the agent to MaxAgent and ignore any agent other
 * than the one currently held. sendLossNotice discards the agent only once the bid has expired.
 */
package com.cleversolutions.adapters.applovin

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxErrorCode
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.mediation.AgentLogger
import org.json.JSONObject
import java.util.Locale

internal class AppLovinBiddingUnit(type: Int, data: MediationInfo, val unitId: String, adapter: AppLovinAdapter) :
    BiddingUnit(type, data, false) {

    /**
     * Network reported as the demand source. It stays "MAX" until a load names the network that
     * filled it.
     */
    private var demandSource: String = "MAX"
    private val adapter: AppLovinAdapter = adapter
    /**
     * Collected by onConnectingMediation and searched by net name in onLoaded. Entries are only
     * ever added.
     */
    private val mediationInfos = ArrayList<MediationInfo>(8)
    // The connected network that filled the last load, or null when none matched.
    private var demandInfo: MediationInfo? = null

    /**
     * Reads the adapter's lateinit sdk, so it throws until AppLovinAdapter.initMain has run.
     */
    val sdk: AppLovinSdk
        get() = adapter.sdk

    fun setDemandSource(value: String) {
        demandSource = value
    }

    override fun getDemandSource() = demandSource

    override fun bid(context: Context, testMode: Int, adSettings: AdsSettings, floor: String) {
        // Both values are reset so a new bid never carries the previous winner.
        setDemandSource("MAX")
        demandInfo = null
        // Type 1 builds a banner agent, 2 an interstitial and 4 a rewarded agent. Any other type
        // throws NotImplementedError.
        val agent: MediationAgent = when (type) {
            1 -> BiddingBannerAgent(this)
            2 -> BiddingInterstitialAgent(this)
            4 -> BiddingRewardedAgent(this)
            else -> throw NotImplementedError()
        }
        initAgentOnBidRequest(agent)
        // The listener is registered before beginRequest, so load results reach this unit's
        // onLoaded and onFailedToLoad.
        setSelfLoadListenerFor(agent)
        agent.beginRequest()
    }

    override fun initAgent(): MediationAgent {
        // Returns the agent made by bid. It throws if no bid has run or after sendLossNotice has
        // cleared the agent.
        return agent!!
    }

    override fun initAgent(agent: MediationAgent, logger: AgentLogger?) {
        super.initAgent(agent, logger)
        // Setting the agent up again gives it this unit's data, so the filling network is
        // applied again and stays what the shown ad reports.
        (agent as? MaxAgent)?.setMediationInfo(demandInfo)
    }

    override fun isAdCached(): Boolean {
        // Also needs the held agent to report a cached ad; with no agent the check is false.
        return super.isAdCached() && agent?.isAdCached() == true
    }

    override fun onConnectingMediation(data: MediationInfo) {
        super.onConnectingMediation(data)
        mediationInfos.add(data)
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        super.onFailedToLoad(agent)
        // Results from an agent that is no longer held are ignored.
        if (getAgent() == agent) {
            val error = (agent as MaxAgent).maxError
            // A missing error or MAX's no fill is reported as "No Fill" with code 204.
            if (error == null || error.code == MaxErrorCode.NO_FILL) {
                onBidRequestFailed(BiddingError(204, "No Fill", null))
            } else {
                onBidRequestFailed(BiddingError(error.code, error.message, null))
            }
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        if (getAgent() != agent) return
        val maxAd = (agent as MaxAgent).maxAd
        if (maxAd == null) {
            onBidRequestFailed("Loaded but ad info is null")
            return
        }
        setDemandSource(maxAd.networkName)
        // Matching ignores case: "APPLOVIN_EXCHANGE" becomes "AppLovin", and unknown names pass
        // through unchanged.
        val networkName = when (demandSource.lowercase(Locale.ENGLISH)) {
            "adcolony" -> "AdColony"
            "applovin", "applovin_exchange" -> "AppLovin"
            "bytedance", "pangle", "tiktok" -> "Pangle"
            "facebook" -> "Facebook"
            "inmobi" -> "InMobi"
            "mintegral" -> "Mintegral"
            "mytarget" -> "myTarget"
            "vungle" -> "Vungle"
            else -> demandSource
        }
        setDemandSource(networkName)
        val price = maxAd.revenue
        val ecpm: Double
        // Revenue is per impression, so 0.0025 gives an eCPM of 2.5 with accuracy 1. Zero or
        // negative revenue falls back to a per-network estimate with accuracy 2.
        if (price > 0.0) {
            priceAccuracy = 1
            ecpm = price * 1000
        } else {
            agent.warning("Loaded with unknown price from $demandSource")
            priceAccuracy = 2
            ecpm = BiddingUnit.findNetworkECPM(demandSource, type)
        }
        // The first info whose net equals the normalized name, or null when no connected network
        // matches.
        val info = mediationInfos.firstOrNull { it.net == demandSource }
        demandInfo = info
        agent.setMediationInfo(info)
        setBid(BidResponse(ecpm))
        // The expiry delay is set before the base handler reports the load.
        setExpiredDelay()
        super.onLoaded(agent)
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        // The win is acknowledged at once with an empty JSON object.
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        // Unexpired bids keep their ad. Expired ones are disposed, ignoring any throw, and then
        // the agent and bid are cleared.
        if (isExpired()) {
            agent?.let {
                it.log("Ad has Expired")
                try {
                    it.disposeAd()
                } catch (ignored: Throwable) {
                }
                setAgent(null)
            }
            resetBid()
        }
    }

    /**
     * Every agent built in bid must implement this interface; otherwise the casts in
     * onFailedToLoad and onLoaded throw ClassCastException.
     */
    interface MaxAgent {
        val maxAd: MaxAd?
        val maxError: MaxError?
        fun setMediationInfo(info: MediationInfo?)
    }
}
