/*
 * Runs one bid for a banner, interstitial or rewarded slot by loading a Google Mobile Ads agent
 * and turning the price hints received during that load into a bid. bid resets the price state and
 * starts the agent. While the agent loads, AdMobBridge routes each response string to
 * processResponse, which updates currentPrice and previousPrice and says whether to stop because
 * the price fell below the floor. onLoaded then submits currentPrice as the bid, and
 * onFailedToLoad reports a failure with a retry delay chosen from the same state.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.google.android.gms.ads.AdRequest
import org.json.JSONObject

class AdMobBiddingUnit(
    type: Int,
    data: MediationInfo,
    private val adUnitId: String,
    private val request: AdRequest,
) : BiddingUnit(type, data, false) {
    /**
     * Registration is posted to the main thread, so the bridge sees this unit only after that task
     * runs; a later unit of the same type replaces it there.
     */
    init {
        AdMobBridge.registerUnit(this)
    }

    // Cache
    private var currentPrice: Double = 0.0
    /**
     * Last cpm received in a response, or -1 when none has arrived since the last reset;
     * currentPrice holds the estimated bid derived from it.
     */
    private var previousPrice: Double = -1.0
    /**
     * Floor of the current bid, parsed in bid; a response cpm below it stops the request, and a
     * floor string that is not a number gives 0.
     */
    private var floorPrice: Double = 0.0

    /**
     * Valid only after bid has set an agent; otherwise the non-null assertion throws.
     */
    override fun initAgent() = agent!!

    /**
     * Cached only when both the base check and the current agent report a cached ad.
     */
    override fun isAdCached(): Boolean {
            if (super.isAdCached()) {
                val agent = agent
                if (agent !== null && agent.isAdCached) return true
            }
            return false
        }

    override fun bid(context: Context, testMode: Int, adSettings: AdsSettings, floor: String) {
        floorPrice = floor.toDoubleOrNull() ?: 0.0
        currentPrice = 0.0
        previousPrice = -1.0
        // Type codes 1, 2 and 4 select the banner, interstitial and rewarded agents, matching
        // AdMobBridge. The banner is built with refresh disabled, and any other type throws
        // NotImplementedError.
        val agent = when (type) {
            1 -> AdMobBannerAgent(adUnitId, request, true)
            2 -> InterstitialAdAgent(adUnitId, request)
            4 -> RewardedAdAgent(adUnitId, request)
            else -> throw NotImplementedError()
        }
        initAgentOnBidRequest(agent)
        setSelfLoadListenerFor(agent)

        agent.beginRequest()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        // Results from an agent other than the current one are ignored.
        if (agent != this.agent) return
        super.onFailedToLoad(agent)
        // The retry delay is 10 000 when the last known price was above zero but under the floor,
        // and 120 000 otherwise. For example, a floor of 5 with a last cpm of 3 gives 10 000.
        onBidRequestFailed(
            BiddingError(204, agent.error, null),
            if (previousPrice > 0.0 && previousPrice < floorPrice) 10_000L else 120_000L
        )
    }

    override fun onLoaded(agent: MediationAgent) {
        if (agent != this.agent) return
        setExpiredDelay()
        // No priced response arrived during the load, so a fixed bid of 500 is used and marked
        // with accuracy 2 instead of 0.
        if (previousPrice < 0.0) {
            agent.warning("Loaded with unknown price")
            currentPrice = 500.0
            priceAccuracy = 2
        } else {
            priceAccuracy = 0
        }
        setBid(BidResponse(currentPrice))
        super.onLoaded(agent)
    }

    /**
     * Win notices are answered with an empty JSON object.
     */
    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        listener.onBidResponse(JSONObject())
    }

    override fun resetBid() {
        previousPrice = -1.0
        currentPrice = 0.0
        super.resetBid()
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        // Losses are otherwise ignored. Only an expired bid disposes its agent, drops it and
        // resets the prices.
        if (isExpired()) {
            agent?.also {
                it.log("Ad has Expired")
                // Disposal errors are swallowed so the agent is still detached.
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
     * @return false - no price or new price success received, true - price is too low
     */
    fun processResponse(response: String?): Boolean {
        // Without an agent the response is ignored and the request is not stopped.
        val agent = agent
        if (agent === null) {
            Log.e("CAS", "Admob Bridge $adUnitId Request processing but Agent are Null")
            return false
        }
        var newPrice = -1.0
        var nextPriceFloor = -1.0
        if (response != null) {
            // Only a JSON object, with or without a leading byte order mark, is parsed; any other
            // text counts as no price.
            if (response.startsWith('{') || response.startsWith("\uFEFF{")) {
                try {
                    val json = JSONObject(response)
                    newPrice = json.optDouble("cpm", -1.0)
                    nextPriceFloor =  json.optDouble("next", -1.0)
                } catch (ex: Throwable) {
                    agent.warning("Parameter parse failed: $ex")
                }
            }
        }
        // With no cpm and no earlier price, nothing changes. Otherwise both prices drop by twice
        // their gap: previous 10 and current 8 become 6 and 4. Because newPrice stays -1, the
        // floor check below then returns true for any floor above -1.
        if (newPrice < 0.0) {
            if (previousPrice < 0.0) {
                agent.log("No price, proceed to the next step.")
                return false
            }
            // Estimated CPM based on previous price
            val diff = (previousPrice - currentPrice) * 2.0
            previousPrice -= diff
            currentPrice -= diff
        } else {
            if (previousPrice < 0.0) {
                if (nextPriceFloor > 0.0) {
                    // For a first price with a next floor, the bid is the midpoint: cpm 10 and
                    // next 6 give 8.
                    currentPrice = nextPriceFloor + (newPrice - nextPriceFloor) * 0.5
                } else {
                    agent.log("The first price is set incorrectly.")
                    currentPrice = newPrice
                }
            } else if (newPrice < previousPrice) {
                // A lower price than before uses the midpoint when a next floor is given.
                // Otherwise the bid steps below newPrice by half the drop, or is half of newPrice
                // when the drop is at least newPrice: previous 10 to 8 gives 7, and previous 10 to
                // 4 gives 2.
                if (nextPriceFloor > 0.0) {
                    currentPrice = nextPriceFloor + (newPrice - nextPriceFloor) * 0.5
                } else {
                    // Estimate next CPM by the price difference
                    val diff = previousPrice - newPrice
                    currentPrice = if (diff < newPrice) newPrice - diff * 0.5
                    else newPrice * 0.5
                }
            } else {
                // A price equal to or above the previous one leaves all state unchanged and does
                // not stop the request.
                agent.warning("Error in pricing configuration after: $previousPrice")
                return false
            }
            previousPrice = newPrice
        }
        // True tells the caller to end the load, for example a cpm of 3 against a floor of 5.
        if (newPrice < floorPrice) {
            agent.log("Price is too low. Stop request", true)
            return true
        }
        return false
    }
}
