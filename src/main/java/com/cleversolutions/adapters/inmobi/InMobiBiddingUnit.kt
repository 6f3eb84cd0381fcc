/*
 * Runs an InMobi bid for one placement, creating a banner agent when type is 1 and an interstitial
 * agent for any other type. bid attaches the new agent and asks it, on the main thread, to
 * preload. The agent's listener then calls onBidLoaded or onBidFailed, which drop results from any
 * agent that is no longer current and post the outcome through handleResult. A loaded bid records
 * its price, expiry and demand source name. A loss notice discards the agent only once the bid has
 * expired.
 */
package com.cleversolutions.adapters.inmobi

import android.content.Context
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import org.json.JSONObject

class InMobiBiddingUnit internal constructor(type: Int, data: MediationInfo, private val placementId: Long) :
    BiddingUnit(type, data, false) {
    /**
     * The demand source name; it starts as InMobi and is replaced by adSourceName from each loaded
     * bid's info.
     */
    private var source = "InMobi"

    override fun getDemandSource() = source

    override fun initAgent(): MediationAgent {
        // The agent is created in bid, so bid must run first; otherwise the !! throws.
        return agent!!
    }

    override fun bid(context: Context, testMode: Int, adSettings: AdsSettings, floor: String) {
        initAgentOnBidRequest(if (type == 1) {
            InMobiBannerAgent(placementId, this)
        } else {
            InMobiInterstitialAgent(placementId, this)
        })

        CASHandler.main {
            try {
                (agent as BiddingAgent).loadBid(context, this)
            } catch (e: Throwable) {
                // A throw from loadBid becomes a failed bid carrying the exception text, reported
                // through CASHandler.post.
                CASHandler.post {
                    onBidRequestFailed(e.toString())
                }
            }
        }
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        // Losing a bid that has not expired keeps the agent and its preloaded ad; an expired bid
        // clears the agent and resets the bid.
        if (isExpired()) {
            agent?.log("Ad has Expired")
            agent = null
            resetBid()
        }
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        // The win notice answers the listener at once with an empty JSON object.
        listener.onBidResponse(JSONObject())
    }

    fun onBidLoaded(agent: MediationAgent, info: AdMetaInfo) {
        // Callbacks from an agent that a newer bid replaced are ignored.
        if (this.agent != agent) return

        // Success is passed with an AD_ACTIVE status, but handleResult decides by info alone, so
        // the status matters only on failure.
        handleResult(info, InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.AD_ACTIVE))
    }

    fun onBidFailed(agent: MediationAgent, status: InMobiAdRequestStatus) {
        if (this.agent != agent) return

        handleResult(null, status)
    }

    private fun handleResult(info: AdMetaInfo?, status: InMobiAdRequestStatus) {
        CASHandler.post {
            if (info != null) {
                // bidInfo must be present here; a missing adSourceName falls back to InMobi.
                source = info.bidInfo!!.optString("adSourceName", "InMobi")
                setBid(BidResponse(info.bid))
                setExpiredDelay()
                onRequestSuccess()
            } else {
                onBidRequestFailed(status.message)
            }
        }
    }

    /**
     * Both agents implement this; loadBid is marked for the main thread, and both implementations
     * only preload.
     */
    interface BiddingAgent {
        @MainThread
        fun loadBid(context: Context, bidding: InMobiBiddingUnit)
    }
}
