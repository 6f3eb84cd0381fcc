/*
 * Shows a Vungle MREC-sized native ad inside a RelativeLayout sized by the base class. requestAd
 * runs the base request first, then Vungle.loadAd with a muted MREC config. onAdLoad fetches the
 * VungleNativeAd, renders it to check that it has content, builds the container and reports
 * success. The container's children follow the agent's lifecycle: pause empties it and resume adds
 * a freshly rendered native view, so resume needs a completed load. disposeAd passes the native ad
 * to destroyMainThread, whose override calls finishDisplayingAd.
 */
package com.cleversolutions.adapters.vungle

import android.widget.RelativeLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleNativeAd
import com.vungle.warren.error.VungleException

class VungleNativeAgent(private val placement: String, private val adMarkup: String?)
    : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

    override var view: RelativeLayout? = null
    private var nativeAd: VungleNativeAd? = null

    /**
     * Sound is always muted and the size is fixed to MREC; the same config is built for both the
     * load and the fetch.
     */
    private fun createMrecConfig() : AdConfig {
        val config = AdConfig()
        config.setMuted(true)
        config.setAdSize(AdConfig.AdSize.VUNGLE_MREC)
        return config
    }

    private fun handleLoadedAd(placement: String?) {
        if (placement != this.placement) {
            warning("Loaded wrong Ad format placement: $placement")
            return
        }

        // A missing ad or a null rendered view ends the method with no load or failure callback.
        val ad = Vungle.getNativeAd(this.placement, adMarkup, createMrecConfig(), this)
            ?: return

        val content = ad.renderNativeView() ?: return

        // nativeAd is assigned only after both checks pass.
        nativeAd = ad
        ad.setAdVisibility(true)
        val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Centers the rendered content in its parent on both axes.
        @Suppress("DEPRECATION")
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        @Suppress("DEPRECATION")
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        content.layoutParams = lp

        val adView = RelativeLayout(context)
        adView.layoutParams = createLayoutParams()
        view = adView

        onAdLoaded()
    }

    override fun creativeId(creativeId: String?) {
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(nativeAd)
        nativeAd = null
    }

    override fun getVersionInfo(): String = "6.10.3"

    override fun onAdClick(placement: String?) {
        if (placement == this.placement) {
            onAdClicked()
        }
    }

    override fun onAdEnd(placement: String?) {
    }

    override fun onAdEnd(placement: String?, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {
    }

    override fun onAdLeftApplication(id: String?) {
    }

    override fun onAdLoad(id: String?) {
        // Any exception during the fetch or layout becomes a load failure carrying the exception's
        // text.
        try {
            handleLoadedAd(id)
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString())
        }
    }

    override fun onAdRewarded(id: String?) {
    }

    override fun onAdStart(id: String?) {
    }

    override fun onAdViewed(id: String?) {
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is VungleNativeAd) {
            target.finishDisplayingAd()
        }
    }

    override fun onError(id: String?, reason: VungleException?) {
        if (id == placement) {
            val message = if (reason == null) {
                onAdFailedToLoad("Unknown error")
                return
            } else when (reason.exceptionCode) {
                VungleException.NO_SERVE -> "No Fill"
                // An operation still going on is only logged, and no failure callback is made.
                VungleException.OPERATION_ONGOING -> {
                    log(reason.localizedMessage!!)
                    return
                }
                // A missing placement fails with 500f passed as a second argument.
                VungleException.PLACEMENT_NOT_FOUND -> {
                    onAdFailedToLoad("Placement not found", 500f)
                    return
                }
                else -> reason.localizedMessage
            }
            onAdFailedToLoad(message)
        }
    }

    override fun pause() {
        super.pause()
        // Removing the children lets the next resume add a newly rendered view without a
        // duplicate.
        view?.removeAllViews()
    }

    override fun requestAd() {
        super.requestAd()
        Vungle.loadAd(placement, adMarkup, createMrecConfig(), this)
    }

    override fun resume() {
        super.resume()
        // Both non-null assertions throw if resume runs before a successful load, or for nativeAd
        // after disposeAd has cleared it.
        val view = view!!
        val nativeAd = nativeAd!!

        view.addView(nativeAd.renderNativeView())
    }

}
