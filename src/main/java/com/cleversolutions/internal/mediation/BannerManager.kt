/*
 * Holds banner containers that wait for an ad of one AdSize, and hands each one a loaded mediation
 * banner or a last-page fallback. Containers sit in loadQueue behind weak references, so a
 * collected container drops out. A container matches only while its size and manager equal this
 * manager's adSize and controller. processQueue prunes and notifies the queue. Requests go out
 * through the inherited startRequest, and results come back through onLoadSuccess, onError and
 * onRetry. Ready banners are passed to containers on the main thread.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.BannerContainer
import com.cleversolutions.internal.display.BannerAd
import com.cleversolutions.lastpagead.LastPageAgent
import java.lang.ref.WeakReference

internal class BannerManager(
    type: AdType,
    data: AdsSettingsData,
    waterfallData: IntArray,
    val adSize: AdSize
) : BidController(type, data, waterfallData, adSize) {

    /**
     * Newest entries sit at the end, and onLoadSuccess serves from the end, so the most recent
     * container is filled first.
     */
    private val loadQueue = ArrayList<WeakReference<BannerContainer>>()

    @WorkerThread
    fun load(size: AdSize) {
        // Drops every queued container whose size equals size, and also any collected ones.
        processQueue(1, size)
    }

    /**
     * Sends each live container from the other manager through loadContainer, so each is checked
     * against this manager's size and controller. The other queue is then emptied.
     */
    override fun transferQueueFrom(manager: BidController) {
        if (manager is BannerManager) {
            manager.loadQueue.forEach {
                it.get()?.let { container ->
                    loadContainer(container)
                }
            }
            manager.loadQueue.clear()
        }
    }

    override fun getName(): String = "Banner$adSize"

    override fun onLoadSuccess() {
        super.onLoadSuccess()
        // Entries that are popped without matching are thrown away. Only the first live matching
        // container gets the ad, and startNext true requests another ad if more containers still
        // wait.
        while (loadQueue.isNotEmpty()) {
            val container = loadQueue.removeLast().get()
            if (container != null && container.size == adSize && container.manager == controller.get()) {
                val agent = getAgent(true)
                if (agent is MediationBannerAgent)
                    showBanner(agent, container, true)
                else
                    logError("Loaded invalid banner")
                return
            }
        }
        logMessage("Loaded but listener of Banner Container is not found")

    }

    /**
     * Retries only while some container is still waiting.
     */
    override fun onRetry() {
        if (loadQueue.isNotEmpty()) {
            startRequest()
        }
    }

    @WorkerThread
    fun loadContainer(container: BannerContainer) {
        // Removing any earlier entry for this container first stops it from being queued twice
        // when it is added below.
        processQueue(2, container)
        if (container.size != adSize) {
            logError("Try load not match ad size")
            return
        }
        val registry = controller.get()
        if (registry == null || container.manager != registry) {
            logError("Try load not match mediation manager")
            return
        }
        if (!registry.isEnabled(AdType.Banner)) {
            logError("Load Banner Ad canceled. Banner placement is disabled.")
            container.onBannerEmpty(AdError(1002))
            return
        }
        // An agent that is already loaded is shown at once. If showing throws, the container is
        // queued as though nothing had loaded.
        val agent = getAgent(true)
        if (agent is MediationBannerAgent) {
            try {
                showBanner(agent, container, false)
                return
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Banner impression error:" + e.javaClass.name, e)
            }
        }
        loadQueue.add(WeakReference(container))
        // A container with no ready ad gets the last-page content at once. It stays queued, and
        // this branch starts no new request.
        if (!container.isAdReady()) {
            try {
                val lastPageAd = registry.lastPageAdContent
                if (lastPageAd != null) {
                    showLastPage(lastPageAd, container, true)
                    return
                }
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Banner LastPage impression error:" + e.javaClass.name, e)
            }
        }
        cancelTimeout()
        startRequest()
    }

    override fun onError(cause: Int) {
        super.onError(cause)
        val adError = AdError(cause)
        val lastPageAd = controller.get()?.lastPageAdContent
        if (lastPageAd != null) {
            // With last-page content, every matching container gets it and stays queued. Otherwise
            // each container is told the ad is empty and stays only if its autoload is enabled.
            processQueue(0, adError, lastPageAd)
        } else {
            processQueue(0, adError)
        }
    }

    @WorkerThread
    private fun showBanner(
        agent: MediationBannerAgent,
        container: BannerContainer,
        startNext: Boolean
    ) {
        // A loaded agent with no view is reported as a failed request, then disposed, and the
        // container is asked to load its next ad.
        if (agent.view == null) {
            agent.warning("Show failed: view is Null")
            agent.setMessage("View is Null")
            agent.onRequestFailed(120000L, 3)
            agent.safeDisposeAd()
            container.loadNextAd()
            return
        }

        val bannerAd = BannerAd(agent, this, null)
        agent.contentListener = bannerAd
        // onBannerReady runs on the main thread. If it throws, the container loads its next ad.
        CASHandler.main {
            try {
                container.onBannerReady(bannerAd)
            } catch (e: Throwable) {
                logError("Show failed: $e")
                container.loadNextAd()
            }
        }
        if (startNext && loadQueue.isNotEmpty()) {
            startRequest()
        }
    }

    @WorkerThread
    private fun showLastPage(
        lastPageAd: LastPageAdContent,
        container: BannerContainer,
        startNext: Boolean
    ) {
        val agent = LastPageAgent(
            container.context,
            lastPageAd,
            waterfall,
            container.size
        )
        showBanner(agent, container, startNext)
    }

    /**
     * Filters loadQueue in place: kept refs shift down to pos and the tail is cut off afterwards.
     * Type 0 notifies live matching containers, type 1 drops those of size args[0], and type 2
     * drops args[0]; each of these drops collected refs. Example: [A, collected, B] with type 2
     * and A moves B to index 0, sets pos to 1, then removes indexes 2 and 1.
     */
    @WorkerThread
    private fun processQueue(type: Int, vararg args: Any?) {
        var pos = 0
        val last = loadQueue.size
        for (i in 0 until last) {
            val ref = loadQueue[i]
            val container = ref.get()

            if (type == 0) {
                if (container == null || container.size != adSize || container.manager != controller.get())
                    continue

                if (args.size > 1) {
                    showLastPage(args[1] as LastPageAdContent, container, false)
                } else {
                    container.onBannerEmpty(args[0] as AdError)
                    if (!container.isAutoloadEnabled()) continue
                }
            } else {
                val skip = if (type == 1) {
                    container == null || container.size == args[0]
                } else {
                    type == 2 && (container == null || container == args[0])
                }
                if (skip) continue
            }
            if (pos != i) loadQueue[pos] = ref
            pos++
        }
        if (pos < loadQueue.size && loadQueue.lastIndex >= pos) {
            for (i in loadQueue.lastIndex downTo pos) {
                loadQueue.removeAt(i)
            }
        }
    }

}
