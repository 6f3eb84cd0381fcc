/*
 * Runs an ad-request waterfall over an ordered list of network entries, one request at a time, and
 * reports the outcome to a weakly held controller. start() sets the cursor to 0 and posts run(),
 * which walks the entries, creates agents through their adapters and stops whenever an adapter
 * initialization or an agent request is pending. The walk resumes from onMediationInitialized,
 * onFailedToLoad or onLoaded, and ends in finishRequest. A TimeoutJob follows the one pending
 * agent, and agentsByNetwork keeps a second agent of the same network from starting while another
 * is requesting.
 */
package com.cleversolutions.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.FailedAgent
import java.lang.ref.WeakReference

internal class MediationWaterfall(
    private val adType: AdType,
    val netData: List<MediationInfo>,
    private var minLevel: Int
) : Runnable, MediationInitListener, AgentLogger, LoadListener {

    // Controller notified about waterfall state
    var controller = WeakReference<BidController>(null)

    // Real live agents
    val agents = arrayOfNulls<MediationAgent>(netData.size)

    // Current Waterfall floor price
    var floor = -5.0

    /**
     * Maps a network name to the agent currently requesting on it; removeAgent clears an entry
     * only when it holds that same agent.
     */
    private val agentsByNetwork = LinkedHashMap<String, MediationAgent>()
    /**
     * Tracks the single pending agent, so callbacks from any other agent never move the cursor.
     */
    private val timer = TimeoutJob()
    /**
     * Starts at agents.size so the waterfall counts as finished until start() runs; in that state
     * onLoaded only calls notifyLoaded.
     */
    private var index = agents.size

    /**
     * Builds one character per slot, for example an empty slot, a cached agent and a status-3
     * agent give ".+-".
     */
    private fun logWaterfall() {
        if (DebugFlags.isEnabled()) {
            val c = controller.get() ?: return
            if (agents.isEmpty()) return

            val logBuilder = StringBuilder(c.getName()).append(" Waterfall:")
            for (agent in agents) {
                if (agent == null) {
                    logBuilder.append('.')
                } else {
                    // One mark per agent status
                    val mark = when (agent.currStatus) {
                        0 -> if (agent.isAdCached) '+' else '*'
                        1, 6 -> '_'
                        2 -> '~'
                        3 -> '-'
                        4 -> 'T'
                        7, 8 -> '>'
                        else -> '?'
                    }
                    logBuilder.append(mark)
                }
            }
            Log.v("CAS", logBuilder.toString())
        }
    }

    @WorkerThread
    private fun finishRequest() {
        // Without a controller nothing is reported and minLevel is left unchanged.
        val c = controller.get() ?: return
        logWaterfall()
        if (hasLevel()) {
            // For example, minLevel 2 becomes 1, which lets entries with lvl 1 through on the next
            // walk.
            minLevel--
            if (getReadyAgent() != null) {
                c.notifyLoaded()
            }
            c.notifyReady()
        } else {
            // Need fetch code from any failed Agent
            var i = -1
            // Reports the highest loadCode among the created agents; for example, codes 2 and 5
            // give notifyFailed(5), and with no agent at 0 or above the code is 3.
            for (agent in agents) {
                if (agent != null && i < agent.loadCode) {
                    i = agent.loadCode
                }
            }
            c.notifyFailed(if (i < 0) 3 else i)
        }
    }

    override val context: Context?
        get() = controller.get()?.contextRef?.get()

    override fun onFailedToLoad(agent: MediationAgent) {
        // In Agent detect Fail with limited from Network
        removeAgent(agent)
        // A late failure from an agent that is no longer tracked only frees its network slot and
        // leaves the walk where it is.
        if (timer.isTracking(agent)) {
            timer.cancel()
            // Steps past the failed entry before resuming, otherwise run() would request the same
            // agent again.
            index++
            run()
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        // In Agent detect Load Complete
        removeAgent(agent)
        if (timer.isTracking(agent)) {
            timer.cancel()
        }

        // For example, with index 2, a loaded agent at index 1 ends the walk through
        // finishRequest, while one at index 3 only triggers notifyLoaded and the walk goes on.
        if (index >= agents.size || index < agent.index) {
            // Agent Loaded but Waterfall finished or Agent is ahead of the current index
            controller.get()?.notifyLoaded()
        } else {
            index = agents.size
            finishRequest()
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        run()
    }

    @WorkerThread
    override fun run() {
        // When the handler rejects this call, index is untouched, so a later run resumes at the
        // same entry.
        if (!CASHandler.validateOrPost(this)) {
            log("Request was postponed.", true)
            return
        }

        var agent: MediationAgent?
        while (index < agents.size) {
            val data = netData[index]
            // Entries with lvl under minLevel are passed over on this walk.
            if (data.lvl < minLevel) {
                // Skip this because filtered by Level
                index++
                continue
            }
            agent = agents[index]
            if (agent == null) {
                // Adapter state 0 creates the agent now. States 1 and 2 subscribe and return, and
                // onMediationInitialized later re-runs from the same index. Any other state leaves
                // the slot empty and moves on.
                val adapter: MediationAdapter? = DebugFlags.getAdapter(data.net)
                if (adapter != null) {
                    when (adapter.state) {
                        0 -> {
                            agent = createAgent(index, adapter, data)
                        }
                        1 -> {
                            adapter.subscribeOnInit(this)
                            adapter.initialize()
                            return
                        }
                        2 -> {
                            // Wait callback for initialize
                            adapter.subscribeOnInit(this)
                            return
                        }
                        else -> {
                            // Skip this Network
                        }
                    }
                } else {
                    // No Adapter found for this network
                    agent = FailedAgent(index, 5, "Adapter not found")
                    // Stored with cpm -1.0 so that later walks skip this entry without looking up
                    // the adapter again.
                    agent.initManager(adType, this, -1.0, data)
                    agents[index] = agent // Creating empty Agent for not found Adapter to skip next Request that will be failed too
                    attachAgent(agent)
                }
            }
            // Skip Agent Request for Failed agents
            if (agent != null && agent !is FailedAgent) {
                // A price under the floor ends the whole walk, not just this entry; for example,
                // floor 1.5 and cpm 1.2 go straight to finishRequest.
                if (agent.cpm < floor) {
                    log("Skipped with floor $floor", true)
                    break
                } else {
                    // A true result means a pending request or a cached agent that was completed
                    // at once; either way the next step comes from a callback.
                    val inProgress = requestAgent(agent)
                    if (inProgress) {
                        // Wait & continue at onLoaded() or onFailedToLoad() callback
                        return
                    }
                }
            }
            // Go to next Agent
            index++
        }
        // Finish Waterfall request
        finishRequest()
    }

    fun hasLevel(): Boolean {
        return minLevel > 0
    }

    /**
     * Only the cursor is reset; existing agents and their cached ads are reused.
     */
    fun start() {
        index = 0
        if (floor > 0.0) {
            log("Start request with floor: $floor")
        } else {
            log("Start request")
        }
        CASHandler.post(this)
    }

    @WorkerThread
    private fun requestAgent(agent: MediationAgent): Boolean{
        // Status 2 counts as already in progress, so the agent is not requested twice.
        if (agent.currStatus == 2) return true
        if (!agent.isRequestAllowed) return false
        try {
            // An agent with a content listener still set is passed over, and its message says why.
            if (agent.contentListener != null) {
                agent.message = "Agent still visible"
                attachAgent(agent)
                return false
            } else if (!agent.isAdCached) {
                val network = netData[agent.index].net
                val process = agentsByNetwork[network]
                // Only one agent per network may request at a time.
                if (process != null && process != agent) {
                    agent.message = "Another is already processed"
                    attachAgent(agent)
                    return false
                }
                agent.message = null
                agent.log("Begin request", true)
                agentsByNetwork[network] = agent
                // The timer is set before attaching so isTracking matches this agent in its
                // callbacks.
                timer.schedule(agent)
                attachAgent(agent)
                return true
            } else {
                // Cached Agent completes the request at once
                agent.onRequestSuccess()
                return true
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catch ${adType.name}\t[${agent.network}] request error: :${e.javaClass.name}", e)
            agent.message = e.toString()
            // On any throw the agent is marked failed with 120000L and code 3, its ad is disposed,
            // its network slot is freed, and false lets run() move to the next entry.
            agent.onRequestFailed(120000L, 3)
            agent.safeDisposeAd()
            removeAgent(agent)
            attachAgent(agent)
            return false
        }
    }

    /**
     * Returns the first cached agent in waterfall order; while offline, only agents flagged
     * isShowWithoutNetwork qualify.
     */
    fun getReadyAgent(): MediationAgent? {
        val networkConnected = CASHandler.isNetworkConnected()
        for (agent in agents) {
            if (agent != null && agent.isAdCached) {
                if (networkConnected || agent.isShowWithoutNetwork) {
                    return agent
                } else {
                    agent.log("Ready but show are not allowed without network connection")
                }
            }
        }
        return null
    }

    /**
     * Replaces the slot with a fresh agent from the adapter whatever the slot held, without
     * checking the adapter state.
     */
    fun tryFreeAgent(agent: MediationAgent) {
        val idx = agent.index
        if (idx > -1 && idx < netData.size) {
            val data = netData[idx]
            val adapter = DebugFlags.getAdapter(data.net)
            if (adapter != null) {
                createAgent(idx, adapter, data)
            } else {
                logMessage("Try Free agent but Network Adapter not found.")
            }
        } else {
            logMessage("Try Free agent with invalid index: $idx")
        }
    }

    @WorkerThread
    private fun removeAgent(agent: MediationAgent) {
        // Guard that skips the netData lookup when no request is recorded.
        if (agentsByNetwork.isNotEmpty()) {
            val network = netData[agent.index].net
            if (agentsByNetwork[network] == agent) {
                agentsByNetwork.remove(network)
            }
        }
    }

    private fun formatLogMessage(msg: String): String {
        val name = controller.get()?.getName() ?: "Detached"
        return "$name Waterfall | $msg"
    }

    /**
     * Returns the first price in waterfall order that is below cpm, and -5.0 if there is none.
     * Empty slots are priced with getEcpm, and status-3 agents never match. For example, cpm 2.0
     * over [agent 3.0, empty slot with ecpm 1.5] gives 1.5. An empty slot without settings gives
     * -1.0, which also matches.
     */
    fun findCpmBelow(cpm: Double): Double {
        var index = 0
        agents.forEach { a ->
            val agentCpm = if (a == null) {
                getEcpm(netData[index])
            } else {
                if (a.currStatus == 3) cpm + 1.0 else a.cpm
            }
            if (agentCpm < cpm) {
                return agentCpm
            }
            index++
        }
        return -5.0
    }

    @WorkerThread
    private fun createAgent(idx: Int, adapter: MediationAdapter, data: MediationInfo): MediationAgent? {
        var agent: MediationAgent? = null
        try {
            val created = when (adType) {
                AdType.Banner -> createBannerAgent(adapter, data)
                AdType.Interstitial -> adapter.initInterstitial(data)
                AdType.Rewarded -> adapter.initRewarded(data)
                else -> throw NotImplementedError()
            }
            created.index = idx
            created.loadListener = this
            created.log("Agent created", true)
            agent = created
        } catch (activityNotFound: ActivityNotFoundException) {
            log("${data.net} Init Agent delayed: $activityNotFound")
        } catch (t: Throwable) {
            log("${data.net} Init agent failed: $t")
            agent = FailedAgent(idx, 6, t.localizedMessage)
        }
        agents[idx] = agent
        if (agent != null) {
            agent.initManager(adType, this, getEcpm(data), data)
            attachAgent(agent)
        }
        return agent
    }

    @WorkerThread
    private fun createBannerAgent(adapter: MediationAdapter, data: MediationInfo): MediationBannerAgent {
        // Requires a live BannerManager. Otherwise this throws, and createAgent()
        // stores a FailedAgent.
        val controller = this.controller.get()!! as BannerManager
        var agent: MediationBannerAgent
        try {
            // Tries the sized constructor first and falls back to the unsized one; if the fallback
            // is not implemented, the first error is rethrown. Either way the size is applied
            // afterwards.
            agent = adapter.initBanner(data, controller.adSize)
        } catch (t: Throwable) {
            try {
                agent = adapter.initBanner(data)
            } catch (noImpl: NotImplementedError) {
                throw t
            }
        }
        agent.setSize(controller.adSize)
        agent.validateSize()
        return agent
    }

    @WorkerThread
    private fun getEcpm(data: MediationInfo): Double {
        // Two weak references must both resolve and settings must exist; otherwise the result is
        // -1.0.
        val registry = controller.get()?.controller?.get() ?: return -1.0
        val settings = registry.getSettingsData() ?: return -1.0
        val ecpm = when (adType) {
            AdType.Banner -> settings.bEcpm
            AdType.Interstitial -> settings.iEcpm
            AdType.Rewarded -> settings.rEcpm
            else -> return -1.0
        }
        if (ecpm.isEmpty()) return -1.0
        // The price list runs in parallel with settings.providers, so the price is found by this
        // entry's position there.
        val index = settings.providers.indexOf(data)
        return if (index > -1 && index < ecpm.size) {
            ecpm[index].toDouble()
        } else {
            -1.0
        }
    }

    override fun attachAgent(agent: MediationAgent) {
        val c = controller.get() ?: return
        c.attachAgent(agent)
        // Statuses 7 and 8 also tell the controller the agent is finished.
        if (agent.currStatus == 7
            || agent.currStatus == 8) {
            c.notifyFinished()
        }
    }

    override fun log(message: String, debugMode: Boolean) {
        val formatted = formatLogMessage(message)
        // With debug enabled, debugMode messages go only to verbose logcat and other messages go
        // to debug logcat and the sink; with debug disabled, only messages that are not debugMode
        // reach the sink.
        if (DebugFlags.isEnabled()) {
            if (debugMode) {
                Log.v("CAS", formatted)
            } else {
                Log.d("CAS", formatted)
                DebugFlags.getLogSink()?.append(formatted)
            }
        } else if (!debugMode) {
            DebugFlags.getLogSink()?.append(formatted)
        }
    }

    override fun logMessage(message: String) {
        Log.w("CAS", formatLogMessage(message))
    }

}
