/*
 * Loads a Vungle banner for one placement and optional ad markup, and shows it through a
 * RelativeLayout container. requestAd starts Banners.loadBanner with this agent as the callback.
 * onAdLoad then fetches the VungleBanner, builds the container and reports success, but leaves
 * attaching and rendering to resume through the renderPending flag. The banner, view and
 * renderPending fields are that shared state; disposeAd clears it, and its destroyMainThread call
 * reaches onDestroyMainThread, which destroys the banner. onError turns Vungle error codes into
 * load failures for this placement only.
 */
package com.cleversolutions.adapters.vungle

import android.widget.RelativeLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

class VungleBannerAgent(private val placement: String, private val adMarkup: String?)
    : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

    override var view: RelativeLayout? = null
    private var banner: VungleBanner? = null
    /**
     * True between a successful load and the next resume; it makes resume attach and render the
     * banner once rather than on every resume.
     */
    private var renderPending = false

    private fun createBannerConfig(): BannerAdConfig {
        // Maps the base class's loadedSizeIndex to a Vungle size: 0 gives BANNER, 1 gives
        // BANNER_LEADERBOARD, and any other value, such as 2 or -1, gives BANNER_SHORT.
        return BannerAdConfig(
            when (loadedSizeIndex) {
                0 -> AdConfig.AdSize.BANNER
                1 -> AdConfig.AdSize.BANNER_LEADERBOARD
                else -> AdConfig.AdSize.BANNER_SHORT
            }
        )
    }

    private fun handleLoadedAd(placement: String?) {
        if (placement != this.placement) {
            warning("Loaded wrong Ad format placement: $placement")
            return
        }
        val banner = Banners.getBanner(this.placement, adMarkup, createBannerConfig(), this)
        this.banner = banner
        // When Vungle returns no banner, the method ends without any load callback.
        if (banner == null) return
        // The banner's own lifecycle management is turned off here; visibility and rendering are
        // set explicitly in resume.
        banner.disableLifeCycleManagement(true)
        val view = RelativeLayout(context)
        view.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        this.view = view

        renderPending = true
        onAdLoaded()
    }

    override fun creativeId(creativeId: String?) {
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        view = null
        banner = null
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
        // Any exception while building the banner or its container is reported as a load failure
        // carrying the exception's text.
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
        if (target is VungleBanner) {
            target.destroyAd()
        }
    }

    override fun onError(id: String?, reason: VungleException?) {
        if (id == placement) {
            // A null reason fails with "Unknown error" and returns before the shared call below.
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

    override fun requestAd() {
        Banners.loadBanner(placement, adMarkup, createBannerConfig(), this)
        super.requestAd()
    }

    override fun resume() {
        super.resume()
        val banner = banner
        if (banner != null && renderPending) {
            // view is set in the same load step that sets renderPending, so it is non-null here.
            val view = view!!
            banner.setAdVisibility(true)
            banner.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            view.addView(banner)
            banner.renderAd()
            renderPending = false
        }
    }

}
