package com.cleversolutions.ads.mediation

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.internal.mediation.MediationWaterfall
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An agent whose ad is a view in the app's banner view. The SDK refreshes it while refreshable,
 * unless refreshPaused; refreshLocked keeps refreshable as it is.
 */
abstract class MediationBannerAgent(private val refreshLocked: Boolean = false) : MediationAgent() {
    abstract val view: View?

    private var adSize = AdSize.BANNER
    val size: AdSize
        get() = adSize

    /**
     * 0 banner, 1 leaderboard, 2 medium rectangle: the size the network is asked for.
     */
    var loadedSizeIndex = 0
        private set

    val refreshPaused = AtomicBoolean(false)
    private var refreshableValue = true
    val refreshable: Boolean
        get() = refreshableValue

    fun setSize(size: AdSize) {
        adSize = size
    }

    fun setRefreshable(refreshable: Boolean) {
        if (!refreshLocked) refreshableValue = refreshable
    }

    /**
     * Picks the network size for the size asked; a size without area is refused.
     */
    fun validateSize() {
        if (adSize.width <= 0 || adSize.height <= 0) throw IllegalArgumentException("Invalid size $adSize")
        loadedSizeIndex = when {
            adSize.height >= 250 -> 2
            adSize.height >= 90 && adSize.width >= 728 -> 1
            else -> 0
        }
    }

    /**
     * Priced above the floor that the best bid set for the waterfall.
     */
    fun isOverpriced(): Boolean {
        val floor = (logger as? MediationWaterfall)?.floor ?: return false
        return floor > 0.0 && cpm > floor
    }

    fun createLayoutParams(): FrameLayout.LayoutParams = FrameLayout.LayoutParams(
        adSize.widthPixels(context), adSize.heightPixels(context), Gravity.CENTER
    )

    /**
     * A banner in a view is not ready for another one.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && contentListener == null

    override fun requestAd() {
        refreshPaused.set(false)
    }

    override fun showAd() {
        log("Visible", true)
    }

    open fun hideAd() {
        log("Hidden", true)
    }

    open fun resume() {
        showAd()
    }

    open fun pause() {
        hideAd()
    }

    /**
     * A banner's shown callback comes from the banner view; the network's open event is only
     * logged, as is the close of what it opened.
     */
    override fun onAdShown() {
        log("Opened", true)
    }

    override fun onAdClosed() {
        log("Closed", true)
    }
}
