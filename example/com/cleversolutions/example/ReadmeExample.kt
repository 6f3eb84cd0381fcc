/*
 * Drives a MediationManager through an interstitial load and show, and then a banner load, under
 * Robolectric, printing every callback along the way. After each step, runLoopers idles the SDK's
 * worker looper and the main looper. That lets posted loads and their callbacks run before the
 * next step starts.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.BannerContainer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: an app's part, run under Robolectric. The first network answers no fill,
 * the second fills.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    /**
     * The AdMob entry carries the "inter_id" and "banner_id" keys that AdMobAdapter reads. The
     * Unity entry also has "GameID", which UnityAdapter.prepareSettings takes as its app id.
     */
    private val settings = """
        {"providers": [
            {"net": "AdMob", "settings": {"inter_id": "nofill-inter", "banner_id": "nofill-banner"}},
            {"net": "Unity", "settings": {"GameID": "demo-game", "inter_id": "video", "banner_id": "banner"}}],
         "inter": [0, 1], "banner": [0, 1],
         "iEcpm": [3.0, 2.0], "bEcpm": [1.0, 0.5]}"""

    /**
     * Implements both the per-show AdCallback and the manager's load listener, so one class logs
     * both roles; the name tells which role printed each line.
     */
    private class Printer(private val name: String) : AdCallback, MediationManager.AdLoadListener {
        override fun onAdLoaded(type: AdType) = println("$name: loaded $type")
        override fun onAdFailedToLoad(type: AdType, error: AdError) = println("$name: failed $type: $error")
        override fun onShown(ad: AdStatusHandler) = println("$name: shown by ${ad.network}, cpm ${ad.cpm}")
        override fun onShowFailed(message: String) = println("$name: show failed: $message")
        override fun onClicked() = println("$name: clicked")
        override fun onComplete() = println("$name: complete")
        override fun onClosed() = println("$name: closed")
    }

    /** Lets the SDK's worker thread and the main thread run until both are idle. */
    private fun runLoopers() = repeat(20) {
        // The worker is idled first in each round, so results it posts to the main looper run in
        // the same round. The repeats cover work that bounces between the two loopers.
        shadowOf(CASHandler.worker.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        // setup() takes the activity through its lifecycle, so the manager, the show call and the
        // banner container all get a live Activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = MediationManager(activity, AdsSettingsData.fromJson(settings), Printer("manager"))

        // The loopers are idled between load and show so the load's callbacks have run before
        // showInterstitial is called.
        manager.loadInterstitial()
        runLoopers()
        manager.showInterstitial(activity, Printer("interstitial"))
        runLoopers()

        // The manager, size and listener are all assigned before loadNextAd is called.
        val banner = BannerContainer(activity)
        banner.manager = manager
        banner.size = AdSize.BANNER
        banner.adListener = Printer("banner")
        banner.loadNextAd()
        runLoopers()
        // childCount is printed to show whether a loaded ad view was added to the container.
        println("banner view holds ${banner.childCount} ad view")
    }
}
