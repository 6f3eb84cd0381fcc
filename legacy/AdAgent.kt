/*
 * Tracks one mediation slot for an ad network: its load status, cached flag, retry timing and the
 * manager that owns it. Subclasses implement requestAd and showAd and report results through the
 * onAd* methods, which hand work to CallHandler and AgentCallback so state changes and manager
 * notifications happen there rather than inside the network's own callback. Timing rests on
 * statusTimeStamp, a deadline that checkState compares with the clock to move Loading to Timeout
 * and then Timeout or Error to Idle. initManager must run before requests, and for load_mode above
 * 1 manager.requesting keeps one agent per network.
 */
package com.cleversolutions.ads.mediation

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.cleversolutions.internal.AdBaseManager
import com.cleversolutions.internal.AdsSettingsImpl
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

abstract class AdAgent : AdStatusHandler {

    internal var currStatus = AdStatus.Pending
    private var mAdReady = false
    internal var manager: AdBaseManager? = null
    internal var message: String? = null
    internal var index = 0
    /**
     * Milliseconds between retries, copied from the manager, grown after failures up to three
     * minutes and reset from the load time on success.
     */
    private var requestInterval = 0L
    /**
     * Start of the pending request in milliseconds, or 0 when none is pending.
     */
    private var lastRequestTimeStamp = 0L
    /**
     * Deadline for the next status change checked by checkState: 0 means none, Long.MAX_VALUE
     * means it never expires.
     */
    private var statusTimeStamp = 0L

    override val status: AdStatus
        get() = currStatus

    @MainThread
    open fun isAdReady() = isAdCached()

    fun isLoading() =
        currStatus == AdStatus.Loading || currStatus == AdStatus.Timeout

    override fun getError() = message ?: ""

    override fun getIdentifier(): String {
        // Empty string while no manager is attached.
        return manager?.mediationInfos?.get(index)?.identifier ?: ""
    }

    fun isDemo(): Boolean {
        val manager = manager
        // Counts as demo when no manager is attached, when the parent runs in demo mode, or when
        // this slot's mediation info is marked demo.
        return manager == null || (manager.parent?.isDemoAdMode ?: false
                || manager.mediationInfos[index].isDemo)
    }

    open fun onAdLoaded() {
        // Posted with no delay; AgentCallback then applies the loaded state.
        CallHandler.post(0L, AgentCallback(0))
    }

    open fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        CallHandler.post { onAdFailedToLoadInternal(message, delay) }
    }

    open fun onAdShown() {
        CallHandler.self(AgentCallback(1))
    }

    fun onAdClicked() {
        CallHandler.self(AgentCallback(2))
    }

    fun onAdCompleted() {
        CallHandler.self(AgentCallback(3))
    }

    open fun onAdClosed() {
        // Delayed 200 ms before onClosedAfterDelay re-checks readiness.
        CallHandler.post(200L, AgentCallback(4))
    }

    open fun disposeAd() {
        mAdReady = false
        log("Disposed")
    }

    protected fun destroyMainThread() {
        getView()?.let {
            CallHandler.main { onDestroyMainThread(it) }
        }
    }

    /**
     * Receives, on the main thread, the view getView returned when destroyMainThread ran; does
     * nothing by default.
     */
    protected open fun onDestroyMainThread(lastView: Any) {}

    fun log(message: String) {
        manager?.log(message, index)
    }

    fun warning(message: String) {
        manager?.warning(message, index)
    }

    fun showFailed(error: String, delay: Long) {
        mAdReady = false
        // Only the agent the manager currently shows (activeIndex equals index) forwards the
        // failure; any other agent just loses its cached flag.
        if (isVisible()) {
            manager?.onShowFailed(error, delay) ?: warning("Show failed skipped because Manager is Null")
        }
    }

    fun isVisible() = manager?.activeIndex == index

    fun getLastResponseTime() =
        if (lastRequestTimeStamp > 0L) ((System.currentTimeMillis() - lastRequestTimeStamp) / 1000).toInt() else 0

    fun getAdSettings(): AdsSettings
            = manager?.parent?.settings
        ?: throw Exception("To use this method, you must wait for the agent to initialize by MediationManager.")

    override fun getLoadingMode() = manager?.let {
        LoadingNetMode.toString(it.mediationInfos[index].load_mode)
    } ?: "Unknown"

    override fun getAdType() = manager?.type ?: AdType.None

    override fun isAdCached() = mAdReady

    open fun setCached() {
        mAdReady = true
    }

    internal fun initManager(manager: AdBaseManager) {
        this.manager = manager
        // Until this runs requestInterval is 0, so request deadlines would equal the request time.
        requestInterval = manager.requestInterval
    }

    @MainThread
    @Throws(TargetAdException::class)
    internal fun tryShowAd() {
        // The identifier is saved to shared preferences through a post, so showAd below is called
        // without waiting for that write.
        CallHandler.post {
            manager?.let { manager ->
                AdsSettingsImpl.getSharedPreferences()?.edit()
                    ?.putString("lastadsinfoshowmediation" + manager.type.name, getIdentifier())
                    ?.apply()
            }
        }
        showAd()
    }

    @MainThread
    @Throws(TargetAdException::class)
    abstract fun showAd()

    @Throws(ExecutionException::class)
    internal fun tryRequestAd(): Boolean {
        val manager = manager ?: return false
        val data = manager.mediationInfos[index]
        // Modes above 1 allow one agent per network to request at a time; if another agent holds
        // the slot the call is refused without changing the status.
        if (data.load_mode > 1) {
            val requested = manager.requesting[data.net]
            if (requested != null && requested != this) {
                message = "Another is already processed"
                return false
            }
        }
        // Confirm start loading state
        manager.beforeRequest(index)
        currStatus = AdStatus.Loading
        // A null or empty return means the request started; any other text is the error.
        message = requestAd()
        val success = message.isNullOrEmpty()
        if (success) {
            lastRequestTimeStamp = System.currentTimeMillis()
            // The first deadline is a fifth of the interval: with 10000 ms, checkState marks the
            // request timed out after 2000 ms.
            statusTimeStamp = lastRequestTimeStamp + requestInterval / 5
            if (currStatus != AdStatus.Idle) {
                mAdReady = false
            }
            // Save current to be processed
            if (data.load_mode > 1) {
                manager.requesting[data.net] = this
            }
        } else {
            // On failure the status goes straight to Idle with no deadline and the network slot is
            // freed.
            log("load canceled with error: $message")
            currStatus = AdStatus.Idle
            statusTimeStamp = 0L
            cancelManagerRequestMode()
        }
        manager.parent?.changeAdStatus(this)
        return success
    }

    @Throws(ExecutionException::class)
    abstract fun requestAd(): String?

    internal fun isWaitingOperation(): Boolean {
        return when (currStatus) {
            // These states never count as waiting, even with a deadline set.
            AdStatus.InitFailed, AdStatus.NotSupportedType, AdStatus.Skiped -> false
            else -> statusTimeStamp > 0L
        }
    }

    internal fun checkState(curr_time: Long): Boolean {
        // Returns false with no change for Pending or InitFailed agents, without a deadline, or
        // before the deadline, so Long.MAX_VALUE deadlines never fire.
        if ((currStatus == AdStatus.Pending || currStatus == AdStatus.InitFailed)
            || statusTimeStamp <= 0L || statusTimeStamp >= curr_time
        ) {
            return false
        }
        when (currStatus) {
            AdStatus.Loading -> {
                // Timeout still counts as loading in isLoading for one more full interval before
                // the next check makes the agent Idle.
                currStatus = AdStatus.Timeout
                message = "Request timeout"
                statusTimeStamp = curr_time + requestInterval
            }
            else -> {
                cancelManagerRequestModeIfThis()
                currStatus = AdStatus.Idle
                message = null
                statusTimeStamp = 0L
            }
        }
        manager?.parent?.changeAdStatus(this)
        return true
    }

    internal fun setErrorState(delay: Long = 0L) {
        currStatus = AdStatus.Error
        // A non-positive delay falls back to requestInterval.
        statusTimeStamp = System.currentTimeMillis() + if (delay <= 0L) requestInterval else delay
        manager?.parent?.changeAdStatus(this)
        lastRequestTimeStamp = 0L
        cancelManagerRequestModeIfThis()
    }

    override fun toggleIgnoreMode() {
        // Block ignore mode manipulation for unavailable ads
        if (currStatus == AdStatus.NotSupportedType || currStatus == AdStatus.InitFailed) return
        // Not available if Network disabled by error
        val networkWrapper = manager?.parent?.networks?.get(network.name)
        if (networkWrapper == null) {
            log("Network wrapper not found for ${network.name}")
            return
        }
        when (networkWrapper.getState()) {
            AdStatus.Timeout, AdStatus.Error, AdStatus.InitFailed -> {
                log("Network right now ${networkWrapper.getState().name}")
                return
            }
            else -> {}
        }
        // Cycles Pending and Ignored back and forth, returns Skiped to Idle and moves every other
        // state to Skiped; the parked states get a Long.MAX_VALUE deadline so checkState leaves
        // them alone.
        when (currStatus) {
            AdStatus.Pending -> {
                statusTimeStamp = Long.MAX_VALUE
                currStatus = AdStatus.Ignored
            }
            AdStatus.Ignored -> {
                statusTimeStamp = 0L
                message = ""
                currStatus = AdStatus.Pending
            }
            AdStatus.Skiped -> {
                statusTimeStamp = 0L
                message = ""
                currStatus = AdStatus.Idle
            }
            else -> {
                currStatus = AdStatus.Skiped
                statusTimeStamp = Long.MAX_VALUE
                message = "Ignored"
            }
        }
        manager?.let { manager ->
            manager.parent?.changeAdStatus(this)
            manager.updateStack()
        }
    }

    /**
     * Frees the network's request slot whichever agent holds it.
     */
    private fun cancelManagerRequestMode() {
        manager?.let { manager ->
            if (manager.requesting.isNotEmpty()) {
                val data = manager.mediationInfos[index]
                if (data.load_mode > 1) {
                    manager.requesting.remove(data.net)
                }
            }
        }
    }

    /**
     * Frees the slot only when this agent holds it, so an expiring or failing agent leaves another
     * agent's request registered.
     */
    private fun cancelManagerRequestModeIfThis() {
        manager?.let { manager ->
            if (manager.requesting.isNotEmpty()) {
                val data = manager.mediationInfos[index]
                if (data.load_mode > 1
                    && manager.requesting[data.net] == this
                ) {
                    manager.requesting.remove(data.net)
                }
            }
        }
    }

    private fun onClosedAfterDelay() {
        mAdReady = false
        // Fix wrong isAdReady state
        mAdReady = try {
            // Asks isAdReady on the main thread, passing 30 to awaitMain as its wait limit; any
            // throwable is logged and the agent counts as not cached.
            CallHandler.awaitMain(30L, Callable { isAdReady() }) as Boolean
        } catch (th: Throwable) {
            th.logException(null, "OnClosed")
            false
        }

        // Continue closing
        cancelManagerRequestMode()
        manager?.let {
            it.onClosed(this)
            it.parent?.changeAdStatus(this)
        }
    }

    private fun onAdLoadedInternal() {
        setCached()
        message = null
        currStatus = AdStatus.Idle
        statusTimeStamp = 0L
        manager?.let { manager ->
            if (lastRequestTimeStamp > 0f) {
                val currentTime = System.currentTimeMillis()
                // The next interval is the larger of the manager's base and this load's duration:
                // base 10000 ms and a 15000 ms load give 15000, dropping any growth from earlier
                // failures.
                requestInterval = maxOf(manager.requestInterval, currentTime - lastRequestTimeStamp)
            }
            lastRequestTimeStamp = 0L

            // Remove request flag
            val data = manager.mediationInfos[index]
            // The slot is released here only when load_mode is exactly 2.
            if (data.load_mode == 2) {
                if (manager.requesting[data.net] == this) {
                    manager.requesting.remove(data.net)
                }
            }

            // Pass the flag to the user
            manager.onLoaded(this)
            manager.parent?.changeAdStatus(this)
        }
    }

    private fun onAdFailedToLoadInternal(message: String?, delay: Float = -1f) {
        mAdReady = false
        this.message = message
        currStatus = AdStatus.Error
        lastRequestTimeStamp = 0L
        // Resolve idle interval
        if (delay < 0) {
            statusTimeStamp = System.currentTimeMillis() + requestInterval
            val requestInterval = requestInterval
            // Increase next idle Interval
            this.requestInterval = minOf(requestInterval + requestInterval / 6, 3 * 60000L)
        } else if (delay == 0f) {
            // Zero delay makes the agent requestable again at once.
            statusTimeStamp = 0L
            currStatus = AdStatus.Idle
        } else {
            // A positive delay is in seconds: 2.5 gives a deadline 2500 ms ahead.
            statusTimeStamp = System.currentTimeMillis() + (1000f * delay).toLong()
        }
        cancelManagerRequestMode()
        // Pass the flag to the user
        manager?.let { manager ->
            manager.parent?.changeAdStatus(this)
            manager.onFailedToLoad(this)
        }
    }

    // Actions: 0 loaded, 1 shown, 2 clicked, 3 completed, 4 closed
    private inner class AgentCallback(val action: Int) : () -> Unit {
        /**
         * Actions 1 to 3 only notify the manager; 0 and 4 also update this agent's own state
         * first.
         */
        override fun invoke() {
            when (action) {
                0 -> onAdLoadedInternal()
                1 -> manager?.onShown(this@AdAgent)
                2 -> manager?.onClick(this@AdAgent)
                3 -> manager?.onCompleted(this@AdAgent)
                4 -> onClosedAfterDelay()
            }
        }
    }
}
