/*
 * Sets the shared app context, settings data and test mode when built, and gives each provider's
 * adapter its settings. It then owns one bid controller each for interstitial and rewarded ads,
 * plus one banner manager per size that is created on first use. A load first checks that the type
 * has a waterfall and then runs on the worker thread. A show picks an agent on the worker thread
 * and displays it on the main thread. onAdLoaded and onAdFailed pass results to the optional
 * listener on the main thread.
 */
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AppContext
import com.cleversolutions.internal.display.FullscreenAd
import com.cleversolutions.internal.mediation.BannerManager
import com.cleversolutions.internal.mediation.BidController
import com.cleversolutions.internal.mediation.DebugFlags
import java.lang.ref.WeakReference

/**
 * The app's entry point: built once with the app's context and its settings data, it loads and
 * shows interstitial and rewarded ads and serves the app's banner views. The listener hears each
 * load's result on the main thread.
 */
class MediationManager(
    context: Context,
    private val data: AdsSettingsData,
    private val listener: AdLoadListener?
) {
    interface AdLoadListener {
        fun onAdLoaded(type: AdType)

        fun onAdFailedToLoad(type: AdType, error: AdError)
    }

    /**
     * Held weakly, so it can become null once the context is collected; whoever reads it must
     * handle that.
     */
    internal val contextRef = WeakReference(context)
    private val interstitial: BidController
    private val rewarded: BidController
    /**
     * Keyed by banner size and guarded by synchronizing on the map itself in getBannerManager.
     */
    private val banners = HashMap<AdSize, BannerManager>()

    /**
     * The app's own ad, shown in banner views that no network fills.
     */
    var lastPageAdContent: LastPageAdContent? = null

    /**
     * Shared global state is set first; then only providers whose network has a registered adapter
     * get prepareSettings, and the others are skipped.
     */
    init {
        AppContext.init(context)
        AppContext.settingsData = data
        DebugFlags.setTestMode(data.testMode)
        for (info in data.providers) {
            DebugFlags.getAdapter(info.net)?.prepareSettings(info)
        }
        interstitial = attach(BidController(AdType.Interstitial, data, data.interstitial, null))
        rewarded = attach(BidController(AdType.Rewarded, data, data.rewarded, null))
    }

    /**
     * Gives the controller a weak reference back to this manager and returns it unchanged, so
     * building and attaching fit in one expression.
     */
    private fun <T : BidController> attach(controller: T): T {
        controller.controller = WeakReference(this)
        return controller
    }

    fun getSettingsData(): AdsSettingsData = data

    /**
     * A type is enabled only if its waterfall has at least one entry; for example, an empty
     * rewarded waterfall makes loadRewarded fail at once with 1002.
     */
    fun isEnabled(type: AdType): Boolean = data.waterfallOf(type).isNotEmpty()

    fun loadInterstitial() = load(interstitial)

    fun loadRewarded() = load(rewarded)

    fun showInterstitial(activity: Activity, callback: AdCallback?) =
        show(interstitial, activity, callback)

    fun showRewarded(activity: Activity, callback: AdCallback?) =
        show(rewarded, activity, callback)

    /**
     * A disabled type fails straight through onAdFailed, which still delivers on the main thread,
     * and the worker is not used; an enabled type starts its request on the worker thread.
     */
    private fun load(controller: BidController) {
        if (!isEnabled(controller.getAdType())) {
            onAdFailed(controller.getAdType(), AdError(1002))
            return
        }
        CASHandler.post { controller.startRequest() }
    }

    /**
     * The activity is kept weakly in AppContext; the agent is chosen on the worker thread and the
     * fullscreen ad is built on the main thread, and a missing agent fails the show with code
     * 1001.
     */
    private fun show(controller: BidController, activity: Activity, callback: AdCallback?) {
        AppContext.activityRef = WeakReference(activity)
        CASHandler.post {
            val agent = controller.getAgent(true)
            CASHandler.main {
                val ad = FullscreenAd(controller, callback)
                if (agent == null) ad.failShow(1001) else ad.show(agent)
            }
        }
    }

    /**
     * Creates at most one manager per size, since the lock stops two callers from both creating
     * one for the same size.
     */
    internal fun getBannerManager(size: AdSize): BannerManager = synchronized(banners) {
        banners.getOrPut(size) {
            attach(BannerManager(AdType.Banner, data, data.banner, size))
        }
    }

    /**
     * Does nothing without a listener; otherwise delivers on the main thread, running inline if
     * already there.
     */
    internal fun onAdLoaded(type: AdType) {
        val listener = listener ?: return
        CASHandler.main { listener.onAdLoaded(type) }
    }

    internal fun onAdFailed(type: AdType, error: AdError) {
        val listener = listener ?: return
        CASHandler.main { listener.onAdFailedToLoad(type, error) }
    }
}
