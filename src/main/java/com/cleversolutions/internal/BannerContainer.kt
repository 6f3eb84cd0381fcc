package com.cleversolutions.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.display.BannerAd

/**
 * The app's banner view: bound to a manager and a size, it shows the banners the manager loads
 * for it and refreshes a shown one after the settings' bannerRefreshInterval. Without an ad it
 * tells adListener through onShowFailed.
 */
class BannerContainer(context: Context) : FrameLayout(context) {
    var manager: MediationManager? = null
    var size: AdSize = AdSize.BANNER
    var adListener: AdCallback? = null
    /** Whether a failed load keeps the view waiting for the next one. */
    var autoload = true
    private var bannerAd: BannerAd? = null
    private val refreshTask = Runnable { refresh() }
    private val handler = Handler(Looper.getMainLooper())

    fun isAutoloadEnabled(): Boolean = autoload

    fun isAdReady(): Boolean = bannerAd != null

    fun loadNextAd() {
        val bannerManager = manager?.getBannerManager(size) ?: return
        CASHandler.post { bannerManager.loadContainer(this) }
    }

    /**
     * Hides the banner shown, telling adListener onClosed.
     */
    fun hide() {
        handler.removeCallbacks(refreshTask)
        bannerAd?.hide(this, true)
    }

    fun destroy() {
        handler.removeCallbacks(refreshTask)
        bannerAd?.destroy()
        bannerAd = null
    }

    internal fun onBannerReady(ad: BannerAd) {
        handler.removeCallbacks(refreshTask)
        bannerAd?.let {
            it.hide(this, false)
            it.destroy()
        }
        bannerAd = ad
        ad.callback = adListener
        if (ad.attach(this) && ad.isRefreshable()) scheduleRefresh()
    }

    internal fun onBannerEmpty(error: AdError) {
        CASHandler.main { adListener?.onShowFailed(error.message) }
    }

    private fun scheduleRefresh() {
        handler.postDelayed(refreshTask, CAS.getSettings().bannerRefreshInterval * 1000L)
    }

    private fun refresh() {
        val ad = bannerAd ?: return
        if (ad.isRefreshPaused()) scheduleRefresh() else loadNextAd()
    }
}
