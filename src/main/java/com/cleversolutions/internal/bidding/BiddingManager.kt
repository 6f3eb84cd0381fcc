/*
 * Runs one round of bidding at a time across a list of bidding units and drives the winner through
 * to a loaded ad. startBidding posts a BidRequestTask, and each unit's result comes back through
 * onBidSuccess or onBidFailed into that task. onTaskDone then hands control to the BidController,
 * which may call sendWinNotice. The win-notice response triggers loadAdContent, which reports back
 * through onLoaded or onFailedToLoad, and loss notices go to the other cached units. The
 * controller is held weakly, so most steps stop early once it is gone, and bidItems stays ordered
 * by this class's compare.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AgentLogger
import com.cleversolutions.internal.mediation.BidController
import com.cleversolutions.internal.mediation.DebugFlags
import com.cleversolutions.internal.mediation.LoadListener
import com.cleversolutions.internal.mediation.TimeoutJob
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Comparator

internal class BiddingManager(
    val adType: AdType,
    val bidItems: MutableList<BiddingUnit>
) : Comparator<BiddingUnit>, AgentLogger, LoadListener, (BiddingUnit) -> Boolean {

    /**
     * Weak so this manager does not keep the controller alive; every callback reads it again and
     * treats null as detached.
     */
    var controllerRef = WeakReference<BidController>(null)
    private var currentTask: BidRequestTask? = null
    private val loadTimeout = TimeoutJob()
    /**
     * Best CPM of the running task, or 0.0 when no task is active.
     */
    val floorPrice get() = currentTask?.getBestCpm() ?: 0.0
    override val context: Context?
        get() = controllerRef.get()?.contextRef?.get()

    /**
     * Cross-mediation entries are removed first using invoke as the predicate, so they never take
     * part in sorting or bidding.
     */
    init {
        bidItems.removeAll(this)
        bidItems.sortWith(this)
    }

    @WorkerThread
    override fun onFailedToLoad(agent: MediationAgent) {
        loadTimeout.cancel()
        agent.loadListener = null
        val controller = controllerRef.get() ?: return
        findUnit(agent)?.let {
            // Status 4 is handled as a timeout, and the listener is re-attached to the unit so it
            // still gets later agent callbacks; every other status fails the unit with the same
            // values the catch block in loadAdContent uses.
            if (agent.currStatus == 4) {
                agent.loadListener = it
                it.onRequestTimeout()
            } else {
                it.onRequestFailed(360000L, 3)
            }
            controller.removeUnit(it)
        }
        // Re-sorted after the failure so a unit that is now invalid drops below cached ones before
        // the controller picks again.
        bidItems.sortWith(this)
        controller.onBiddingFinished()
    }

    @WorkerThread
    override fun onLoaded(agent: MediationAgent) {
        loadTimeout.cancel()
        agent.loadListener = null
        val controller = controllerRef.get() ?: return
        // Every other cached unit gets a loss notice at the loaded unit's own CPM with reason 102.
        findUnit(agent)?.let { sendLossNotice(it, it.cpm, 102) }
        controller.onUnitLoaded()
    }

    fun getCachedUnit(): BiddingUnit? {
        for (unit in bidItems) {
            if (unit.isAdCached()) {
                return unit
            }
        }
        return null
    }

    /**
     * Creates the agent if needed and binds it to this listener. An ad that is already cached
     * completes at once through onLoaded; otherwise the load timeout is armed.
     */
    @WorkerThread
    private fun loadAdContent(unit: BiddingUnit) {
        val controller = controllerRef.get()
        if (controller == null) {
            logMessage("Load ad content called but manager detached")
            return
        }
        try {
            val agent = unit.agent ?: unit.initAgent()
            unit.initAgent(agent, this)
            agent.loadListener = this
            if (agent.isAdCached()) {
                logNetworkMessage("Ad content already loaded", unit.network, true)
                onLoaded(agent)
            } else {
                logNetworkMessage("Begin load Ad content", unit.network, true)
                loadTimeout.schedule(agent)
            }
        } catch (t: Throwable) {
            logNetworkWarning("Load content failed: $t", unit.network)
            loadTimeout.cancel()
            unit.onRequestFailed(360000L, 3)
            bidItems.sortWith(this)
            controller.removeUnit(unit)
            controller.onBiddingFinished()
        }
    }

    /**
     * Removal predicate for the init block: returns true for every CrossMediationUnit, whether or
     * not a unit with network "MAX" was found to receive its data, and false for all others.
     */
    override fun invoke(unit: BiddingUnit): Boolean {
        if (unit is CrossMediationUnit) {
            if (unit.getTargetNetwork() == "max") {
                for (maxUnit in bidItems) {
                    if (maxUnit.network == "MAX") {
                        logNetworkMessage(
                            "Cross mediation enabled by: " + maxUnit.network,
                            unit.network,
                            false
                        )
                        maxUnit.onConnectingMediation(unit.data)
                        return true
                    }
                }
            }
            logNetworkWarning(
                "Cross mediation enable failed to: " + unit.getTargetNetwork(),
                unit.network
            )
            return true
        }
        return false
    }

    @WorkerThread
    fun onBidSuccess(unit: BiddingUnit) {
        if (unit.callBidFromIOThread) {
            trackEvent(2, unit.network)
        }
        // The unit is removed from the controller first, so it is no longer pending there whatever
        // offerUnit decides.
        removeUnit(unit)
        if (DebugFlags.isEnabled()) {
            var message = "Bid success: ${unit.cpm} [${unit.lastResponseTime} millis]"
            if (unit.demandSource == unit.network) {
                logNetworkMessage(message, unit.network, false)
            } else {
                message += " from ${unit.demandSource}"
                logNetworkMessage(message, unit.network, false)
            }
        }
        currentTask?.let {
            // If the task rejects the offer, the cached-ad check below is skipped.
            if (!it.offerUnit(unit)) return
        }
        unit.agent?.let {
            if (it.isAdCached()) {
                controllerRef.get()?.onCachedUnitReady()
            }
        }
    }

    /**
     * Returns the first unit in list order whose agent has an ad cached and may show it. Without a
     * network connection, only agents that allow showing offline qualify.
     */
    fun getReadyUnit(): BiddingUnit? {
        val connected = CASHandler.isNetworkConnected()
        for (unit in bidItems) {
            if (unit.isAdCached()) {
                unit.agent?.let {
                    if (it.isAdCached()) {
                        if (connected || it.isShowWithoutNetwork()) {
                            return unit
                        }
                        it.log("Ready but show are not allowed without network connection")
                    }
                }
            }
        }
        return null
    }

    @Deprecated(
        "Migrate to changeBidStatus()",
        level = DeprecationLevel.ERROR
    )
    override fun attachAgent(agent: MediationAgent) {
    }

    /**
     * Matches by agent equality; returns null if no unit currently holds this agent.
     */
    fun findUnit(agent: MediationAgent): BiddingUnit? {
        for (unit in bidItems) {
            if (unit.agent == agent) {
                return unit
            }
        }
        return null
    }

    /**
     * Re-binds the agent to this listener before clearing the bid and dropping the agent
     * reference.
     */
    fun resetUnit(unit: BiddingUnit) {
        unit.agent?.let { unit.initAgent(it, this) }
        unit.resetBid()
        unit.agent = null
    }

    @WorkerThread
    fun startBidding(floor: Double) {
        if (currentTask == null) {
            log("Start request with floor: $floor")
            BidRequestTask(this, floor).apply {
                currentTask = this
                CASHandler.post(this)
            }
        } else logMessage("Start new Bidding Requests but previously are not complete")
    }

    @WorkerThread
    fun onBidFailed(unit: BiddingUnit, error: BiddingError) {
        // Log full request error response from network
        if (DebugFlags.isEnabled()) {
            logNetworkMessage(
                "Bid failed: ${error.message} Code:${error.code} [${unit.lastResponseTime} millis]",
                unit.network,
                true
            )
            error.response?.let {
                if (it.length() != 0) logNetworkMessage(it.toString(), unit.network, true)
            }
        }
        if (unit.callBidFromIOThread) {
            if (error.code == 204) {
                // Go into no bid situations
                trackEvent(1, unit.network)
            }
        }
        // Failed units are still submitted to the task so it can count them toward completion.
        removeUnit(unit)
        currentTask?.submitUnit(unit)
    }

    fun logNetworkWarning(message: String, network: String) {
        Log.w(TAG, formatMessage(message, network))
    }

    @WorkerThread
    fun onTaskDone(task: BidRequestTask) {
        val controller = controllerRef.get() ?: return
        // Results from a task that is no longer current are ignored. When the bid was filled, the
        // list is sorted so the highest-ranked unit is at index 0 before it is removed from the
        // controller.
        if (task == currentTask) {
            currentTask = null
            if (task.bidFilled) {
                bidItems.sortWith(this)
                controller.removeUnit(bidItems[0])
            }
            controller.onBiddingFinished()
        } else {
            logMessage("Bidding request done Task mismatch")
        }
    }

    @WorkerThread
    fun sendWinNotice(winner: BiddingUnit, price: Double) {
        // Select 2nd place by price as clearing price
        var clearingPrice = price
        for (unit in bidItems) {
            if (unit != winner && clearingPrice < unit.cpm && unit.cpm < winner.cpm) {
                clearingPrice = unit.cpm
            }
        }
        if (clearingPrice < 0.0001) {
            // No lower price found, clear at 80% of the winner price
            clearingPrice = winner.cpm * 0.8
        }
        logNetworkMessage("Send Win notice, clearing price: $clearingPrice", winner.network, true)
        if (winner.callBidFromIOThread) {
            winner.bid?.let {
                if (it.waitWinLoseNotice) {
                    trackEvent(3, winner.network)
                }
            }
        }
        // Content loading continues whether the win notice succeeds or fails.
        winner.sendWinNotice(clearingPrice, object : BiddingResponseListener {
            override fun onBidRequestFailed(error: BiddingError) {
                // Log full request error response from network
                logNetworkWarning(
                    "Bidding Win notice failed: ${error.message} Code: ${error.code}",
                    winner.network
                )
                error.response?.let {
                    logNetworkMessage("Content: $it", winner.network, false)
                }
                loadAdContent(winner)
            }

            override fun onBidResponse(response: JSONObject) {
                logNetworkMessage("Bidding Win notice complete ", winner.network, true)
                loadAdContent(winner)
            }
        })
    }

    @WorkerThread
    fun sendLossNotices(price: Double) {
        sendLossNotice(null, price, 103)
    }

    @WorkerThread
    private fun sendLossNotice(except: BiddingUnit?, price: Double, reason: Int) {
        // Each unit is wrapped in its own try so that one failing notice does not stop the rest.
        for (unit in bidItems) {
            try {
                if (unit != except && unit.isAdCached()) {
                    logNetworkMessage("Send Loss notice, clearing price: $price", unit.network, true)
                    if (unit.callBidFromIOThread) {
                        unit.bid?.let {
                            if (it.waitWinLoseNotice) {
                                trackEvent(4, unit.network)
                            }
                        }
                    }
                    unit.sendLossNotice(reason, price)
                }
            } catch (t: Throwable) {
                logNetworkWarning("Send Loss notice failed: $t", unit.network)
            }
        }
    }

    fun removeUnit(unit: BiddingUnit) {
        controllerRef.get()?.removeUnit(unit)
    }

    override fun log(message: String, verbose: Boolean) {
        logNetworkMessage(message, null, verbose)
    }

    /**
     * With debug enabled, verbose messages go only to Log.v, and others go to Log.d and the log
     * sink. With debug disabled, only non-verbose messages reach the sink.
     */
    fun logNetworkMessage(message: String, network: String?, verbose: Boolean) {
        if (DebugFlags.isEnabled()) {
            val formatted = formatMessage(message, network)
            if (verbose) {
                Log.v(TAG, formatted)
            } else {
                Log.d(TAG, formatted)
                DebugFlags.getLogSink()?.append(formatted)
            }
        } else if (!verbose) {
            DebugFlags.getLogSink()?.append(formatMessage(message, network))
        }
    }

    override fun logMessage(message: String) {
        Log.w(TAG, formatMessage(message, null))
    }

    private fun formatMessage(message: String, network: String?): String {
        // Prefixes messages with the controller's name, or "Detached" when the controller is gone.
        val name = controllerRef.get()?.getName() ?: "Detached"
        return if (network.isNullOrEmpty()) {
            "$name Bidding | $message"
        } else "$name Bidding | [$network] $message"
    }

    private fun trackEvent(code: Int, network: String?) {
    }

    companion object {
        private const val TAG = "CAS"
    }

    /**
     * Units with status 0 and a cached ad sort first; ties are ordered by lastPrice, highest
     * first. So a cached unit at 1.0 comes before an uncached one at 4.0, and two uncached units
     * at 2.0 and 3.0 come out as 3.0, 2.0.
     */
    override fun compare(o1: BiddingUnit, o2: BiddingUnit): Int {
        val u1cached = o1.currStatus == 0 && o1.isAdCached()
        val u2cached = o2.currStatus == 0 && o2.isAdCached()
        if (u1cached != u2cached) {
            return if (u1cached) -1 else 1
        }
        // Swap o1 and o2 positions to sort descending
        return o2.lastPrice.compareTo(o1.lastPrice)
    }
}
