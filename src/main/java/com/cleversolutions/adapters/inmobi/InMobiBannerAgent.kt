/*
 * Adapts an InMobiBanner to the mediation banner contract, either in direct mode or as the agent
 * of an InMobiBiddingUnit. createBanner builds the banner lazily on the main thread and wraps it
 * in a FrameLayout that serves as view. loadBid and onRequestMainThread both reuse that banner.
 * With bidding, loadBid preloads to fetch a bid and a later request calls preloadManager.load to
 * load that ad; without bidding, the request loads directly. BannerListener sends fetch results to
 * the bidding unit and load results to this agent.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk
import java.util.HashMap

class InMobiBannerAgent internal constructor(
    private val placementId: Long,
    bidding: InMobiBiddingUnit?
) :
    MediationBannerAgent(), InMobiBiddingUnit.BiddingAgent {
    /**
     * The SDK banner itself, kept apart from view so that a later load reuses it and a rebuild can
     * destroy it.
     */
    private var banner: InMobiBanner? = null

    override var view: FrameLayout? = null

    /**
     * Holds the bidding unit; a null unit makes onRequestMainThread load directly instead of
     * through the preload manager.
     */
    private val listener = BannerListener(bidding)

    @MainThread
    fun createBanner(activity: Activity): InMobiBanner {
        try {
            // Any earlier banner is destroyed first, and a throw is only logged so that a new
            // banner is still built.
            banner?.destroy()
        } catch (e: Throwable) {
            warning("Destroy error: $e")
        }

        // Select size for InMobi SDK view
        val size: AdSize = when (loadedSizeIndex) {
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.MEDIUM_RECTANGLE
            else -> AdSize.BANNER
        }

        val banner = InMobiBanner(activity, placementId)
        // disable auto refresh
        banner.setEnableAutoRefresh(false)
        // disable animation
        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        banner.setListener(listener)
        this.banner = banner

        // The banner gets a fixed pixel size from the chosen AdSize, and the wrapper gets the same
        // size through a RelativeLayout copy of these params.
        val params = FrameLayout.LayoutParams(
            size.widthPixels(activity),
            size.heightPixels(activity)
        )
        banner.layoutParams = params

        // The wrapper is built on the application context, not the activity, while the banner uses
        // the activity.
        val layout = FrameLayout(activity.applicationContext)
        layout.layoutParams = RelativeLayout.LayoutParams(params)
        layout.addView(banner)
        view = layout

        // Pass the COPPA flag when the audience is tagged
        val tag = getAdSettings().taggedAudience
        // A taggedAudience of 0 sends no extras, 1 sends coppa "1", and any other value sends "0".
        if (tag != 0) {
            val extras = HashMap<String, String>()
            extras["coppa"] = if (tag == 1) "1" else "0"
            banner.setExtras(extras)
        }

        return banner
    }

    override fun disposeAd() {
        super.disposeAd()
        // Both references are dropped, so the next request builds a new banner through
        // createBanner.
        view = null
        banner = null
    }

    override fun getVersionInfo(): String {
        return InMobiSdk.getVersion()
    }

    override fun onRequestMainThread() {
        // A banner created by loadBid is reused here, so the ad fetched for the bid is the one
        // that gets loaded.
        val banner = banner ?: createBanner(findActivity())
        if (listener.bidding != null) {
            banner.preloadManager.load()
        } else {
            banner.load(findActivity())
        }
    }

    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }

    /**
     * This is the bid step: it creates or reuses the banner and only preloads, and
     * onAdFetchSuccessful then passes the fetched bid to the unit.
     */
    @MainThread
    override fun loadBid(context: Context, bidding: InMobiBiddingUnit) {
        (banner ?: createBanner(findActivity())).preloadManager.preload()
    }

    private inner class BannerListener(val bidding: InMobiBiddingUnit?) :
        BannerAdEventListener() {
        /**
         * Fetch callbacks matter only with bidding; without a unit they do nothing.
         */
        override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {
            bidding?.onBidLoaded(this@InMobiBannerAgent, info)
        }

        override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
            onAdLoaded()
        }

        override fun onAdClicked(ad: InMobiBanner, map: Map<Any, Any>) {
            this@InMobiBannerAgent.onAdClicked()
        }

        override fun onAdFetchFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            bidding?.onBidFailed(this@InMobiBannerAgent, status)
        }

        override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            // Load failures go to InMobiErrorMapper with this agent, whether or not bidding is in
            // use.
            InMobiErrorMapper.reportLoadError(this@InMobiBannerAgent, status)
        }
    }
}
