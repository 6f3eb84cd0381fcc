/*
 * Supplies shared callback and analytics plumbing for banner and fullscreen ads. Action codes map
 * onto AdCallback methods; they are dispatched on the main thread when the settings ask for it and
 * on the calling thread otherwise, and exceptions thrown by the app are logged. Analytics events
 * are logged as PSV_AdEvent, tagged with ad type, action, adapter identifier and waterfall name.
 * They are skipped in test mode or when collection is disabled. Subclasses override the closed,
 * failed and completed hooks, which do nothing by default.
 */
package com.cleversolutions.internal.display

import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.BidController
import com.cleversolutions.internal.mediation.DebugFlags
import kotlin.math.roundToLong

@Suppress("unused")
internal abstract class BaseAd(
    val controller: BidController,
    var callback: AdCallback?
) {
    companion object {
        const val ACTION_CLICK = 0
        const val ACTION_COMPLETED = 1
        const val ACTION_CLOSE = 2
        const val ACTION_SHOW_FAIL = 3
        const val ACTION_FAIL = 4
        const val ACTION_SHOWN = 5
    }

    protected var destroyed = false

    protected fun sendCallback(action: Int, arg: Any) {
        // A null callback, such as after a banner is destroyed, silently drops the event.
        val callback = callback ?: return
        if (CAS.getSettings().isExecuteCallbacksInUIThread) CASHandler.main {
            dispatchCallback(callback, action, arg)
        } else dispatchCallback(callback, action, arg)
    }

    private fun dispatchCallback(callback: AdCallback, action: Int, arg: Any) {
        try {
            when (action) {
                ACTION_SHOWN -> callback.onShown(arg as AdStatusHandler)
                ACTION_COMPLETED -> callback.onComplete()
                ACTION_CLICK -> callback.onClicked()
                ACTION_CLOSE -> callback.onClosed()
                // ACTION_FAIL reports the failure and then closes, whereas ACTION_SHOW_FAIL only
                // reports it.
                ACTION_FAIL -> {
                    callback.onShowFailed(arg as String)
                    callback.onClosed()
                }
                ACTION_SHOW_FAIL -> callback.onShowFailed(arg as String)
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Callback: $action:${e.javaClass.name}", e)
        }
    }

    fun notifyShown(agent: MediationAgent) {
        agent.log("Shown")
        sendCallback(ACTION_SHOWN, AdStatusWrapper(agent))
    }

    fun notifyClick(agent: MediationAgent) {
        agent.log("Click")
        trackEvent("Click", agent.identifier)
        sendCallback(ACTION_CLICK, "")
    }

    open fun onClosed(agent: MediationAgent) {
    }

    open fun onShowFailed(agent: MediationAgent, error: String, retry: Long) {
    }

    open fun onCompleted(agent: MediationAgent) {
    }

    protected fun trackTryShow(agent: MediationAgent) {
        val payload = Bundle()
        try {
            // The price is sent in thousandths, so a CPM of 2.5 is logged as 2500; accuracy 2 logs
            // 0.
            val cpm: Double = if (agent.priceAccuracy == 2) 0.0 else agent.cpm
            payload.putLong("price", (cpm * 1000).roundToLong())
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Analytics cpm failed:" + e.javaClass.name, e)
        }
        sendAnalytics(payload, "TryShow", agent.identifier)
    }

    protected fun trackEvent(action: String, identifier: String) {
        sendAnalytics(Bundle(), action, identifier)
    }

    protected fun sendAnalytics(params: Bundle, action: String, identifier: String) {
        // A null result from isTestMode is treated as not being in test mode.
        if (DebugFlags.isTestMode() == true) return

        if (CAS.getSettings().analyticsCollectionEnabled) {
            params.putString("ad", controller.getAdType().name)
            params.putString("action", action)
            if (identifier.isNotEmpty()) params.putString("adapter", identifier)
            // The waterfall name is added only while the controller is still reachable and the
            // name is non-empty.
            controller.controller.get()?.getSettingsData()?.waterfallName?.let {
                if (it.isNotEmpty()) params.putString("waterfall", it)
            }
            CASAnalytics.log("PSV_AdEvent", params)
        }
    }
}
