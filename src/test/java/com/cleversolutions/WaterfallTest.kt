package com.cleversolutions

import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.TimeoutConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WaterfallTest {

    /**
     * Runs after every test. It turns debug and analytics back off and restores the timeout to
     * 30000 ms, since these shared settings are changed by some tests.
     */
    @After
    fun reset() {
        CAS.getSettings().analyticsCollectionEnabled = false
        CAS.getSettings().debugMode = false
        TimeoutConfig.timeout = 30000L
    }

    @Test
    fun rewardedCompletesOnlyWhenTheNetworkGrantsTheReward() {
        val recorder = Recorder()
        val activity = activity()
        // AdMob's unit contains "nofill", so its load fails and the rewarded ad comes from Unity,
        // the second entry.
        val manager = manager(
            """{"providers":[
                {"net":"AdMob","settings":{"reward_id":"nofill-1"}},
                {"net":"Unity","settings":{"GameID":"g1","reward_id":"video-2"}}],
               "reward":[0,1],"rEcpm":[3.0,2.0]}""", recorder, activity
        )
        manager.loadRewarded()
        drain()
        manager.showRewarded(activity, recorder)
        drain()
        assertEquals(
            listOf("loaded Rewarded", "shown Unity", "complete", "closed", "loaded Rewarded"),
            recorder.events
        )

        // A second manager with a single Unity placement shows the other case: no "complete"
        // appears between shown and closed.
        val skipped = Recorder()
        val other = manager(
            """{"providers":[{"net":"Unity","settings":{"GameID":"g1","reward_id":"noreward-3"}}],
               "reward":[0]}""", skipped, activity
        )
        other.loadRewarded()
        drain()
        other.showRewarded(activity, skipped)
        drain()
        assertEquals(listOf("loaded Rewarded", "shown Unity", "closed", "loaded Rewarded"), skipped.events)
    }

    @Test
    fun failedWaterfallReportsTheHighestLoadCode() {
        val noFill = Recorder()
        // Both units fail with code 3, so the single failure event carries 3 No Fill.
        manager(
            """{"providers":[{"net":"AdMob","settings":{"inter_id":"nofill-1"}},
                {"net":"Unity","settings":{"GameID":"g1","inter_id":"nofill-2"}}],"inter":[0,1]}""",
            noFill
        ).loadInterstitial()
        drain()
        assertEquals(listOf("failed Interstitial 3 No Fill"), noFill.events)

        // A network without an adapter becomes a failed agent (code 5) and the waterfall goes on.
        val missing = Recorder()
        // "Nobody" fails with 5 and AdMob with 3; the higher code, 5, is the one reported.
        manager(
            """{"providers":[{"net":"Nobody"},{"net":"AdMob","settings":{"inter_id":"nofill-3"}}],
               "inter":[0,1]}""", missing
        ).loadInterstitial()
        drain()
        assertEquals(listOf("failed Interstitial 5 Adapter not found"), missing.events)
    }

    @Test
    fun timeoutMovesTheWaterfallOn() {
        TimeoutConfig.timeout = 6000L
        val recorder = Recorder()
        val activity = activity()
        val manager = manager(
            """{"providers":[{"net":"Kidoz"},{"net":"AdMob","settings":{"inter_id":"unit-1"}}],
               "inter":[0,1]}""", recorder, activity
        )
        manager.loadInterstitial()
        drain()
        // Nothing is reported while the Kidoz agent, whose requests never answer, holds the first
        // slot.
        assertEquals(emptyList<String>(), recorder.events)
        drain(1001)
        // The load is reported only after drain(1001), and the network shown is AdMob, so the
        // waterfall moved on past Kidoz.
        assertEquals(listOf("loaded Interstitial"), recorder.events)
        manager.showInterstitial(activity, recorder)
        drain()
        assertEquals("shown AdMob", recorder.events[1])
    }

    @Test
    fun showFailuresAnswerTheCallbackAndReload() {
        val recorder = Recorder()
        val activity = activity()
        val manager = manager(
            """{"providers":[{"net":"Unity","settings":{"GameID":"g1","inter_id":"video-1"}}],
               "inter":[0]}""", recorder, activity
        )
        // Showing before any load fails at once with Ad not ready.
        manager.showInterstitial(activity, recorder)
        drain()
        assertEquals(listOf("showFailed Ad not ready"), recorder.events)

        manager.loadInterstitial()
        drain()
        // Finishing the activity makes the next show fail with Internal error, and the manager
        // then reports a new load as the last event.
        activity.finish()
        manager.showInterstitial(activity, recorder)
        drain()
        assertEquals(
            listOf("showFailed Ad not ready", "loaded Interstitial", "showFailed Internal error",
                "loaded Interstitial"),
            recorder.events
        )
    }

    @Test
    fun analyticsAndDebugMarks() {
        // Both marks are on so that the waterfall line and the analytics events get logged.
        CAS.getSettings().analyticsCollectionEnabled = true
        CAS.getSettings().debugMode = true
        ShadowLog.clear()
        val recorder = Recorder()
        val activity = activity()
        val manager = manager(
            """{"providers":[{"net":"AdMob","settings":{"inter_id":"nofill-1"}},
                {"net":"Unity","settings":{"GameID":"g1","inter_id":"video-2"}}],
               "inter":[0,1],"iEcpm":[3.0,2.0],"name":"main"}""", recorder, activity
        )
        manager.loadInterstitial()
        drain()
        manager.showInterstitial(activity, recorder)
        drain()
        val logs = ShadowLog.getLogsForTag("CAS").map { it.msg }
        assertTrue(logs.contains("Interstitial Waterfall:-+"))
        val events = logs.filter { it.startsWith("Analytics PSV_AdEvent") }
        // The first analytics event is the show attempt for Unity, whose iEcpm entry of 2.0
        // appears as price=2000.
        assertTrue(events[0], events[0].contains("action=TryShow") && events[0].contains("price=2000"))
        // The config's name "main" shows up as waterfall=main on the Closed event.
        assertTrue(events.any { it.contains("action=Closed") && it.contains("waterfall=main") })
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("CAS").first { it.msg == events[0] }.type)
    }
}
