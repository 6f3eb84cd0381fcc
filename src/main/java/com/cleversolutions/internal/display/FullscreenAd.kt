/*
 * Shows interstitial or rewarded agents, with the ad on screen held in the companion's activeAd
 * and shared by all instances. show sets activeAd and makes this object the agent's content
 * listener. The agent then reports completion, closing or failure, and each handler checks
 * destroyed and activeAd so only the first final event counts. Closing grants completion to
 * interstitials, runs the queued pending actions and notifies the controller. A failure disposes
 * the agent, removes it from the controller and retries loading, except for LastPageAgent, which
 * only reports the failure.
 */
package com.cleversolutions.internal.display

import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.errors.ErrorMessages
import com.cleversolutions.internal.lifecycle.AdCloseNotifier
import com.cleversolutions.internal.mediation.BidController
import com.cleversolutions.internal.mediation.DebugFlags
import com.cleversolutions.lastpagead.LastPageAgent

@Suppress("unused")
internal class FullscreenAd : BaseAd {
    companion object {
        private var activeAd: FullscreenAd? = null
        /**
         * A HashSet, so the same Runnable queued twice runs once, and the run order is not
         * defined.
         */
        private val pendingActions = HashSet<Runnable>()
        fun isShowing(): Boolean = activeAd != null
        fun getShownNetwork(): String? = activeAd?.shownAgent?.network

        fun runPendingActions() {
            if (pendingActions.isEmpty()) return

            for (action in pendingActions) {
                try {
                    action.run()
                } catch (e: Throwable) {
                    Log.e("CAS", "Catch Resume action after ad closes:" +
                            e.javaClass.name, e)
                }
            }
            // Cleared after every action has run, including those that threw.
            pendingActions.clear()
        }

        fun addPendingAction(action: Runnable) {
            pendingActions.add(action)
        }
    }

    private var shownAgent: MediationAgent? = null
    private var rewardGranted = false

    constructor(controller: BidController, callback: AdCallback?)
            : super(controller, callback)

    fun show(agent: MediationAgent) {
        try {
            // Set before the readiness check so that the activeAd guard in onShowFailed passes on
            // the invalid-cache path.
            activeAd = this
            if (agent.isAdReady()) {
                agent.log("Try show")
                agent.contentListener = this
                shownAgent = agent
                trackTryShow(agent)
                agent.tryShowAd()
            } else {
                // A not-ready agent passes 60000 as the retry value, while an exception below
                // passes 120000.
                onShowFailed(agent, "Invalid cache", 60000L)
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catch OnShow:" + e.javaClass.name, e)
            onShowFailed(agent, e.message ?: e.javaClass.name, 120000L)
        }
    }

    fun failShow(cause: Int) {
        // Marks the ad destroyed so later close or failure events are ignored; activeAd is left as
        // it is.
        destroyed = true
        sendCallback(ACTION_SHOW_FAIL, ErrorMessages.forCode(cause))
    }

    override fun onClosed(agent: MediationAgent) {
        if (!destroyed && this == activeAd) {
            destroyed = true
            activeAd = null
            shownAgent = null
            agent.contentListener = null
            agent.log("Closed")
            trackEvent("Closed", agent.identifier)

            // Interstitials record the last show time and always receive one completion before
            // closing; other types notify AdCloseNotifier instead.
            if (controller.getAdType() == AdType.Interstitial) {
                DebugFlags.lastShowTime.set(System.currentTimeMillis())
                if (!rewardGranted) {
                    rewardGranted = true
                    sendCallback(ACTION_COMPLETED, "")
                }
            } else {
                AdCloseNotifier.onAdClosed()
            }

            runPendingActions()
            controller.onClosed()
            sendCallback(ACTION_CLOSE, "")
        }
    }

    override fun onCompleted(agent: MediationAgent) {
        // Only rewarded ads complete here, and rewardGranted keeps the reward from being sent
        // twice.
        if (!destroyed && !rewardGranted && this == activeAd
                && controller.getAdType() == AdType.Rewarded) {
            rewardGranted = true
            agent.log("Completed")
            sendCallback(ACTION_COMPLETED, "")
        }
    }

    override fun onShowFailed(agent: MediationAgent, error: String, retry: Long) {
        if (destroyed || this != activeAd) return

        destroyed = true
        activeAd = null
        shownAgent = null
        agent.contentListener = null
        agent.warning("Show failed: $error")

        // A LastPageAgent failure is reported with code 0 and is not disposed or retried.
        if (agent is LastPageAgent) {
            failShow(0)
            runPendingActions()
            return
        }

        if (error.isNotEmpty()) trackEvent("Fail:$error", agent.identifier)
        agent.message = error
        agent.onRequestFailed(retry, 3)
        agent.safeDisposeAd()
        controller.removeAgent(agent)
        // The load is retried with the same callback, using the controller's activity if it is
        // still reachable.
        controller.retryLoad(controller.activityRef.get(), callback, false)
    }
}
