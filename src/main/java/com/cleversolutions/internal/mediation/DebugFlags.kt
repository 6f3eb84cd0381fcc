package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import java.util.concurrent.atomic.AtomicLong

/**
 * Debug switches, the log sink, test mode, the time of the last interstitial show and the adapters
 * resolved per network.
 */
internal object DebugFlags {
    @JvmField
    val lastShowTime = AtomicLong(0L)

    private var logSink: Appendable? = null
    private var testMode: Boolean? = null
    private val adapters = HashMap<String, AdapterResult>()

    @JvmStatic
    fun isEnabled(): Boolean = CAS.getSettings().debugMode

    @JvmStatic
    fun getLogSink(): Appendable? = logSink

    @JvmStatic
    fun setLogSink(sink: Appendable?) {
        logSink = sink
    }

    /**
     * Null until a manager has been built.
     */
    @JvmStatic
    fun isTestMode(): Boolean? = testMode

    @JvmStatic
    fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }

    /**
     * The network's adapter, created once through AdapterResult; null when it has none.
     */
    @JvmStatic
    fun getAdapter(net: String): MediationAdapter? = synchronized(adapters) {
        adapters.getOrPut(net) { AdapterResult.create(net) }.adapter
    }

    fun forInitializedAdapters(action: (MediationAdapter) -> Unit) {
        val ready = synchronized(adapters) { adapters.values.mapNotNull { it.adapter } }
        for (adapter in ready) {
            if (adapter.state == 0) action(adapter)
        }
    }
}
