/*
 * Walks a BiddingManager's bid units in order and asks one eligible unit at a time for a bid,
 * passing the current best CPM as a two-decimal floor. run() keeps its place in unitIndex and
 * returns whenever it hands a request to a unit or waits for an adapter to initialize.
 * onMediationInitialized, offerUnit and submitUnit post the task again so the walk resumes.
 * bestCpm and floorText rise together through updateFloor as filled bids arrive, so later units
 * are asked to beat earlier prices. After every unit has been visited, the manager's onTaskDone
 * receives the task.
 */
package com.cleversolutions.internal.bidding

import androidx.annotation.WorkerThread
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AppContext
import com.cleversolutions.internal.mediation.DebugFlags
import com.cleversolutions.internal.mediation.TimeoutJob
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode

internal class BidRequestTask(
    manager: BiddingManager,
    initialCpm: Double
) : Runnable, MediationInitListener {

    /**
     * Held weakly so a pending task does not keep the manager reachable; if the manager is gone,
     * run() exits without calling onTaskDone.
     */
    private val manager = WeakReference(manager)

    /**
     * Max CPM floor for bid requests.
     * Starts at the initial value and only grows with received bids.
     */
    private var bestCpm = initialCpm
    /**
     * Truncated rather than rounded, so 1.239 becomes "1.23". Building from toString() uses the
     * double's decimal text, so 0.1 gives "0.10" and not its binary expansion.
     */
    private var floorText = BigDecimal(initialCpm.toString())
        .setScale(2, RoundingMode.DOWN).toPlainString()
    /**
     * Position of the next unit in bidItems. It survives across run() calls, so a resumed run
     * continues from where the last one stopped.
     */
    private var unitIndex = 0

    private val bidTimeout = TimeoutJob()
    /**
     * Set when a unit already holds a cached ad or when a bid is offered through offerUnit.
     */
    var bidFilled = false
        private set

    fun getBestCpm(): Double {
        return bestCpm
    }

    @WorkerThread
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        CASHandler.post(this)
    }

    @WorkerThread
    override fun run() {
        val biddingManager = manager.get() ?: return
        while (unitIndex < biddingManager.bidItems.size) {
            bidTimeout.cancel()
            // When validateOrPost returns false, this pass stops and only logs the postponement.
            if (!CASHandler.validateOrPost(this)) {
                biddingManager.log("Request was postponed.", true)
                return
            }
            var unit: BiddingUnit? = null
            try {
                unit = biddingManager.bidItems[unitIndex]
                // Status 2 ends the pass without advancing unitIndex or calling onTaskDone, so the
                // next run() starts at this same unit.
                if (unit.currStatus == 2) return
                // Advanced before the checks so that every branch which does not return moves on
                // to the next unit; the initialization branch undoes this.
                unitIndex++
                if (!unit.isRequestAllowed()) {
                    biddingManager.logNetworkMessage(
                        "The delay before request has not yet passed.", unit.network, true
                    )
                } else if (unit.isAdCached()) {
                    biddingManager.logNetworkMessage("Bid already filled", unit.network, true)
                    updateFloor(unit.cpm)
                    bidFilled = true
                } else if (unitIndex > 1 && unit.getLastPrice() > 0.0
                    && unit.getLastPrice() * 1.2 < bestCpm) {
                    // The skip applies only after the first unit, because unitIndex is already
                    // incremented. Example: with a last price of 1.0 and bestCpm 1.5, 1.2 < 1.5 so
                    // the unit is skipped; with bestCpm 1.1 it is requested.
                    biddingManager.logNetworkMessage(
                        "Skipped with floor: $bestCpm", unit.network, true
                    )
                } else {
                    val adapter = DebugFlags.getAdapter(unit.network)
                    // State 0 is ready to bid; states 1 and 2 wait for initialization first
                    if (adapter != null) when (adapter.state) {
                        0 -> {
                            biddingManager.logNetworkMessage("Begin request", unit.network, true)
                            unit.manager = manager
                            // Tracking starts before bid() so that offerUnit and submitUnit can
                            // recognise this unit through isTracking.
                            bidTimeout.schedule(unit)
                            biddingManager.removeUnit(unit)
                            // Test mode passes 1, otherwise 0, and floorText is passed as the
                            // floor.
                            unit.bid(
                                AppContext.context,
                                if (DebugFlags.isTestMode() == true) 1 else 0,
                                CAS.getSettings(), floorText
                            )
                            // Returning keeps a single request outstanding; the walk resumes only
                            // when something posts the task again.
                            return
                        }
                        1, 2 -> {
                            // The increment is undone so the same unit is retried. Subscribing
                            // before initialize lets onMediationInitialized post the task once
                            // initialization finishes.
                            unitIndex--
                            adapter.subscribeOnInit(this)
                            adapter.initialize()
                            return
                        }
                        else -> biddingManager.logNetworkMessage(
                            "Skipped. Not initialized: ${adapter.errorMessage}",
                            unit.network, true
                        )
                    }
                }
            } catch (e: Throwable) {
                // unit is null only when reading bidItems itself threw.
                if (unit == null) {
                    biddingManager.logMessage(e.toString())
                } else {
                    biddingManager.logNetworkWarning(e.toString(), unit.network)
                    // The unit is failed and the loop moves on, because unitIndex was already
                    // advanced past it.
                    unit.onRequestFailed(360000, 3)
                }
            }
        }
        // Reached only once unitIndex has passed every unit in bidItems.
        biddingManager.onTaskDone(this)
    }

    private fun updateFloor(cost: Double) {
        // Only raises the floor; equal or lower costs leave both bestCpm and floorText unchanged.
        if (bestCpm < cost) {
            bestCpm = cost
            floorText = BigDecimal(cost.toString())
                .setScale(2, RoundingMode.DOWN).toPlainString()
        }
    }

    /**
     * Marks the task filled and raises the floor even for an untracked unit. It returns true and
     * resumes the walk only when the offer comes from the unit currently being awaited.
     */
    @WorkerThread
    fun offerUnit(unit: BiddingUnit): Boolean {
        bidFilled = true
        updateFloor(unit.cpm)
        if (bidTimeout.isTracking(unit)) {
            bidTimeout.cancel()
            CASHandler.post(this)
            return true
        }
        return false
    }

    /**
     * Resumes the walk for the awaited unit without touching the floor or bidFilled.
     */
    @WorkerThread
    fun submitUnit(unit: BiddingUnit) {
        if (bidTimeout.isTracking(unit)) {
            bidTimeout.cancel()
            CASHandler.post(this)
        }
    }
}
