/*
 * Runs the Unity adapter through a MediationManager for banner and rewarded loads, no-fill
 * responses and a skipped video. It then calls an interstitial agent's show-failure callback
 * directly. For those direct calls, the agent's contentListener is a BaseAd over an empty
 * BidController whose onShowFailed only records the error text. The list therefore shows which SDK
 * failures the agent passes on.
 */
package com.cleversolutions

import com.cleversolutions.adapters.unity.UnityInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.BannerContainer
import com.cleversolutions.internal.display.BaseAd
import com.cleversolutions.internal.mediation.BidController
import com.unity3d.ads.UnityAds.UnityAdsShowError
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityTest {

    @Test
    fun bannerAndRewardedThroughTheManager() {
        val recorder = Recorder()
        val activity = activity()
        val m = manager(
            """{"providers":[{"net":"Unity","settings":{"GameID":"g7","banner_id":"u-banner","reward_id":"u-video"}}],
               "banner":[0],"reward":[0]}""", recorder, activity
        )
        val banner = BannerContainer(activity).apply { manager = m; size = AdSize.BANNER; adListener = recorder }
        banner.loadNextAd()
        drain()
        assertEquals(listOf("loaded Banner", "shown Unity"), recorder.events)
        // The container holds the SDK's BannerView itself.
        assertTrue(banner.getChildAt(0) is BannerView)

        recorder.events.clear()
        m.loadRewarded()
        drain()
        m.showRewarded(activity, recorder)
        drain()
        assertEquals(listOf("loaded Rewarded", "shown Unity", "complete", "closed", "loaded Rewarded"), recorder.events)
    }

    @Test
    fun noFillSkippedVideoAndShowFailures() {
        val recorder = Recorder()
        val activity = activity()
        val m = manager(
            """{"providers":[{"net":"Unity","settings":{"banner_id":"u-nofill-b","inter_id":"u-nofill-i","reward_id":"u-noreward"}}],
               "banner":[0],"inter":[0],"reward":[0]}""", recorder, activity
        )
        BannerContainer(activity).apply { manager = m; size = AdSize.BANNER; adListener = recorder }.loadNextAd()
        m.loadInterstitial()
        drain()
        // Compared as sets because the banner and the interstitial finish in no fixed order. The
        // banner reports both a load failure to the manager's listener and a show failure to its
        // adListener.
        assertEquals(
            setOf("failed Banner 3 No Fill", "showFailed No Fill", "failed Interstitial 3 No Fill"),
            recorder.events.toSet()
        )

        // A SKIPPED video closes without completion.
        recorder.events.clear()
        m.loadRewarded()
        drain()
        m.showRewarded(activity, recorder)
        drain()
        // No complete event comes between shown and closed, and the placement still reloads after
        // closing.
        assertEquals(listOf("loaded Rewarded", "shown Unity", "closed", "loaded Rewarded"), recorder.events)

        // Show failures as the SDK reports them: only this placement's, and not the invocation timeout.
        val failures = ArrayList<String>()
        // Built alone for placement u-show; only callbacks naming that placement are passed on.
        val agent = UnityInterstitialAgent("u-show")
        agent.contentListener = object : BaseAd(
            BidController(AdType.Rewarded, AdsSettingsData.fromJson("{}"), IntArray(0), null), null
        ) {
            override fun onShowFailed(agent: MediationAgent, error: String, retry: Long) {
                failures.add(error)
            }
        }
        agent.onUnityAdsShowFailure("u-show", UnityAdsShowError.INTERNAL_ERROR, "Show Invocation Timeout after 10s")
        agent.onUnityAdsShowFailure("u-other", UnityAdsShowError.NOT_READY, "not ready")
        agent.onUnityAdsShowFailure("u-show", UnityAdsShowError.INTERNAL_ERROR, "WebView crashed")
        agent.onUnityAdsShowFailure("u-show", UnityAdsShowError.VIDEO_PLAYER_ERROR, "Show Invocation Timeout")
        drain()
        // Each failure that is passed on reads as the error name followed by its message. The
        // timeout text is dropped only under INTERNAL_ERROR; with VIDEO_PLAYER_ERROR it still
        // arrives.
        assertEquals(listOf("INTERNAL_ERROR WebView crashed", "VIDEO_PLAYER_ERROR Show Invocation Timeout"), failures)
    }
}
