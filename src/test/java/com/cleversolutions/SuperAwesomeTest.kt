/*
 * Exercises the SuperAwesome adapter through a MediationManager for banner, interstitial and
 * rewarded placements. One Recorder serves as both the manager's load listener and every ad
 * callback, so load and show events land in one list. The first test follows each format from load
 * to close. The second checks that placements loading at the same time keep their results apart.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdSize
import com.cleversolutions.internal.BannerContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.superawesome.sdk.publisher.SABannerAd

@RunWith(RobolectricTestRunner::class)
class SuperAwesomeTest {

    @Test
    fun bannerInterstitialAndRewardedThroughTheManager() {
        val recorder = Recorder()
        val activity = activity()
        val m = manager(
            """{"providers":[{"net":"SuperAwesome","settings":
                {"banner_id":"5101","inter_id":"5102","reward_id":"5103"}}],
               "banner":[0],"inter":[0],"reward":[0]}""", recorder, activity
        )
        val banner = BannerContainer(activity).apply { manager = m; size = AdSize.BANNER; adListener = recorder }
        banner.loadNextAd()
        drain()
        assertEquals(listOf("loaded Banner", "shown SuperAwesome"), recorder.events)
        // The container's child is the SDK's own SABannerAd view.
        assertTrue(banner.getChildAt(0) is SABannerAd)

        recorder.events.clear()
        m.loadInterstitial()
        m.loadRewarded()
        drain()
        // Compared as sets because the two loads may finish in either order.
        assertEquals(setOf("loaded Interstitial", "loaded Rewarded"), recorder.events.toSet())

        recorder.events.clear()
        m.showInterstitial(activity, recorder)
        drain()
        // An interstitial completes on close; the video completes on its adEnded event.
        m.showRewarded(activity, recorder)
        drain()
        // Each fullscreen format reloads after closing, which adds its loaded event last.
        assertEquals(
            listOf(
                "shown SuperAwesome", "complete", "closed", "loaded Interstitial",
                "shown SuperAwesome", "complete", "closed", "loaded Rewarded"
            ), recorder.events
        )
    }

    @Test
    fun noFillAndEventsReachOnlyTheAgentOfTheirPlacement() {
        val recorder = Recorder()
        val activity = activity()
        val m = manager(
            """{"providers":[{"net":"SuperAwesome","settings":
                {"banner_id":"14049","inter_id":"24040","reward_id":"5203"}}],
               "banner":[0],"inter":[0],"reward":[0]}""", recorder, activity
        )
        BannerContainer(activity).apply { manager = m; size = AdSize.BANNER; adListener = recorder }.loadNextAd()
        // Both fullscreen loads run at once: the empty event of one placement and the loaded
        // event of the other must each reach only their own agent.
        m.loadInterstitial()
        m.loadRewarded()
        drain()
        // Exactly four events means no event was also counted for another placement, and the set
        // below fixes which four they are.
        assertEquals(4, recorder.events.size)
        assertEquals(
            setOf("failed Banner 3 No Fill", "showFailed No Fill", "failed Interstitial 3 No Fill", "loaded Rewarded"),
            recorder.events.toSet()
        )
    }
}
