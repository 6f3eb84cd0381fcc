package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AppContext
import com.cleversolutions.internal.FailedAgent
import com.cleversolutions.internal.TimeoutConfig
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.display.FullscreenAd
import android.os.Handler
import java.lang.ref.WeakReference

/**
 * Loads one ad type: a bidding round first when the adapters give bidding units, then the
 * waterfall with the best bid as its floor. The better of the two is what the app is told of and
 * what getAgent gives.
 */
internal open class BidController(
    private val type: AdType,
    data: AdsSettingsData,
    waterfallData: IntArray,
    size: AdSize?
) {
    var controller = WeakReference<MediationManager>(null)
    private val netData: List<MediationInfo> =
        waterfallData.filter { it in data.providers.indices }.map { data.providers[it] }
    var waterfall = createWaterfall()
        private set
    val bidding: BiddingManager?

    /**
     * True from startRequest until the app is told of the result.
     */
    private var loading = false
    private val retryJob = RetryJob(this)

    val contextRef: WeakReference<Context>
        get() = controller.get()?.contextRef ?: WeakReference(null)

    val activityRef: WeakReference<Activity>
        get() = AppContext.activityRef

    init {
        val flag = when (type) {
            AdType.Banner -> 1
            AdType.Interstitial -> 2
            AdType.Rewarded -> 4
            else -> 0
        }
        val units = ArrayList<BiddingUnit>()
        for (info in data.providers) {
            try {
                DebugFlags.getAdapter(info.net)?.initBidding(flag, info, size)?.let { units.add(it) }
            } catch (e: Throwable) {
                logMessage("[${info.net}] Bidding unit not created: $e")
            }
        }
        bidding = if (units.isEmpty()) null else BiddingManager(type, units).also {
            it.controllerRef = WeakReference(this)
        }
    }

    /**
     * The first pass asks the entries of the highest level; each later pass goes one level lower.
     */
    private fun createWaterfall(): MediationWaterfall {
        val level = maxOf(1, netData.maxOfOrNull { it.lvl } ?: 1)
        return MediationWaterfall(type, netData, level).also { it.controller = WeakReference(this) }
    }

    open fun getName(): String = type.name

    fun getAdType(): AdType = type

    open fun transferQueueFrom(manager: BidController) {}

    @WorkerThread
    fun startRequest() {
        if (!CASHandler.validateOrPost { startRequest() }) return
        if (loading) return
        loading = true
        cancelTimeout()
        if (!waterfall.hasLevel()) {
            // Every level has been asked: a new waterfall starts again from the highest level.
            for (agent in waterfall.agents) {
                if (agent != null && agent.contentListener == null) agent.safeDisposeAd()
            }
            waterfall = createWaterfall()
        }
        val bidding = bidding
        if (bidding != null && bidding.bidItems.isNotEmpty()) {
            bidding.startBidding(waterfall.getReadyAgent()?.cpm ?: 0.0)
        } else {
            waterfall.floor = -5.0
            waterfall.start()
        }
    }

    @WorkerThread
    fun onBiddingFinished() {
        waterfall.floor = bidding?.getCachedUnit()?.cpm ?: -5.0
        waterfall.start()
    }

    @WorkerThread
    fun notifyLoaded() {
        val agent = waterfall.getReadyAgent() ?: return
        val unit = bidding?.getCachedUnit()
        if (loading && unit != null && unit.cpm > agent.cpm) {
            sendWinNotice(unit)
            return
        }
        bidding?.sendLossNotices(agent.cpm)
        loadSuccess()
    }

    @WorkerThread
    fun notifyReady() {
        if (!loading || waterfall.getReadyAgent() != null) return
        val unit = bidding?.getCachedUnit()
        if (unit != null) sendWinNotice(unit)
        else waterfall.start()
    }

    @WorkerThread
    fun notifyFailed(code: Int) {
        if (!loading) return
        val unit = bidding?.getCachedUnit()
        if (unit != null) {
            sendWinNotice(unit)
        } else {
            loading = false
            onError(code)
        }
    }

    /**
     * An agent that can never load: warns when no entry of the waterfall can load any more.
     */
    fun notifyFinished() {
        if (bidding == null && waterfall.agents.all { it is FailedAgent }) {
            logMessage("No network of the waterfall can load")
        }
    }

    /**
     * The winner pays the highest other price below its own, of the bids and the waterfall.
     */
    @WorkerThread
    private fun sendWinNotice(unit: BiddingUnit) {
        bidding?.sendWinNotice(unit, maxOf(0.0, waterfall.findCpmBelow(unit.cpm)))
    }

    @WorkerThread
    fun onUnitLoaded() {
        loadSuccess()
    }

    @WorkerThread
    fun onCachedUnitReady() {
        if (!loading) onLoadSuccess()
    }

    private fun loadSuccess() {
        loading = false
        cancelTimeout()
        onLoadSuccess()
    }

    open fun onLoadSuccess() {
        controller.get()?.onAdLoaded(type)
    }

    /**
     * Tells the app, then asks again after the load timeout.
     */
    open fun onError(cause: Int) {
        controller.get()?.onAdFailed(type, AdError(cause))
        CASHandler.postJob(TimeoutConfig.timeout, retryJob)
    }

    open fun onRetry() {
        startRequest()
    }

    fun cancelTimeout() {
        retryJob.cancel()
    }

    /**
     * The best ready agent: the bidding winner's when it pays more than the waterfall's. An agent
     * taken for a show leaves its bidding unit, which bids again next time.
     */
    fun getAgent(forShow: Boolean): MediationAgent? {
        val agent = waterfall.getReadyAgent()
        val bidding = bidding ?: return agent
        val unit = bidding.getReadyUnit() ?: return agent
        if (agent != null && agent.cpm > unit.cpm) return agent
        val unitAgent = unit.agent
        if (forShow && unitAgent != null) bidding.resetUnit(unit)
        return unitAgent
    }

    fun removeAgent(agent: MediationAgent) {
        if (agent.index in waterfall.agents.indices && waterfall.agents[agent.index] == agent) {
            waterfall.tryFreeAgent(agent)
        }
    }

    /**
     * After a failed show: with showNext the next ready ad is shown to the same callback, else the
     * callback hears the failure; a new load starts.
     */
    fun retryLoad(activity: Activity?, callback: AdCallback?, showNext: Boolean) {
        CASHandler.post {
            val agent = if (showNext && activity != null) getAgent(true) else null
            CASHandler.main {
                val ad = FullscreenAd(this, callback)
                if (agent != null) ad.show(agent) else ad.failShow(0)
            }
            startRequest()
        }
    }

    fun onClosed() {
        startRequest()
    }

    fun attachAgent(agent: MediationAgent) {
        if (DebugFlags.isEnabled()) Log.v("CAS", "${getName()} [${agent.network}] ${agent.status}")
    }

    fun removeUnit(unit: BiddingUnit) {
        if (DebugFlags.isEnabled()) {
            Log.v("CAS", "${getName()} Bidding [${unit.network}] status ${unit.currStatus} cpm ${unit.cpm}")
        }
    }

    fun logMessage(message: String) {
        Log.w("CAS", "${getName()} | $message")
    }

    fun logError(message: String) {
        Log.e("CAS", "${getName()} | $message")
    }

    private class RetryJob(controller: BidController) : CASJob {
        private val controller = WeakReference(controller)
        override var thread: Handler? = null

        override fun run() {
            thread = null
            controller.get()?.onRetry()
        }

        override fun cancel() {
            thread?.removeCallbacks(this)
            thread = null
        }

        override fun isActive(): Boolean = thread != null
    }
}
