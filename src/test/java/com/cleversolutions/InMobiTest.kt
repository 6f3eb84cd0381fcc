/*
 * Runs the InMobi adapter inside the mediation core and on its own. The tests cover rewarded and
 * banner placements through a MediationManager, a bidding unit beside a no-fill direct placement,
 * and the coppa extra sent with each request. They also cover how InMobi request statuses map to
 * an agent's status, message, load code and retry delay. Debug mode, the tagged audience and the
 * log sink are global settings that some tests change, so all three are reset after every test.
 */
package com.cleversolutions

import com.cleversolutions.adapters.InMobiAdapter
import com.cleversolutions.adapters.inmobi.InMobiBannerAgent
import com.cleversolutions.adapters.inmobi.InMobiErrorMapper
import com.cleversolutions.adapters.inmobi.InMobiInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.BannerContainer
import com.cleversolutions.internal.mediation.DebugFlags
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.Reference

@RunWith(RobolectricTestRunner::class)
class InMobiTest {
    private val info = MediationInfo("InMobi", """{"inter_id":"3003","banner_id":"3004"}""", 1)

    @After
    fun resetSettings() {
        CAS.getSettings().taggedAudience = 0
        CAS.getSettings().debugMode = false
        // Clears the sink so one test's StringBuilder stops receiving later logs.
        DebugFlags.setLogSink(null)
    }

    @Test
    fun rewardedAndBannerLoadAndShow() {
        val recorder = Recorder()
        val activity = activity()
        val manager = manager(
            """{"providers":[{"net":"InMobi","settings":{"AccountID":"acc","reward_id":"1001","banner_id":"1002"}}],
               "reward":[0],"banner":[0],"rEcpm":[1.5],"bEcpm":[0.5]}""", recorder, activity
        )
        manager.loadRewarded()
        drain()
        manager.showRewarded(activity, recorder)
        drain()
        // After closing, the rewarded placement loads again by itself, which adds the trailing
        // loaded event.
        assertEquals(
            listOf("loaded Rewarded", "shown InMobi", "complete", "closed", "loaded Rewarded"),
            recorder.events
        )

        val banner = Recorder()
        // No size is set here, and the container shows the manager's InMobi banner as its only
        // child.
        val container = BannerContainer(activity).also { it.manager = manager; it.adListener = banner }
        container.loadNextAd()
        drain()
        assertEquals(listOf("shown InMobi"), banner.events)
        assertEquals(1, container.childCount)
    }

    @Test
    fun biddingUnitWinsWithItsPreloadedBidAndAPreloadFailureFailsTheBid() {
        CAS.getSettings().debugMode = true
        val log = StringBuilder()
        // Log lines go into this StringBuilder so the bid price and its source can be checked.
        DebugFlags.setLogSink(log)
        val recorder = Recorder()
        val activity = activity()
        // The direct placement has no fill: only the bid can fill.
        val manager = manager(
            """{"providers":[{"net":"InMobi","settings":{"AccountID":"acc","inter_id":"404","inter_rtb":"2002"}}],
               "inter":[0],"iEcpm":[1.0]}""", recorder, activity
        )
        manager.loadInterstitial()
        drain()
        assertEquals(listOf("loaded Interstitial"), recorder.events)
        // The log is passed as the failure message, so a mismatch prints what was logged.
        assertTrue(log.toString(), log.contains("Bid success: 2.5") && log.contains("from InMobi DSP"))
        manager.showInterstitial(activity, recorder)
        drain()
        assertEquals(listOf("loaded Interstitial", "shown InMobi", "complete", "closed"), recorder.events.take(4))
        assertEquals(2.5 * 0.9, recorder.shown!!.cpm, 0.0001) // the app hears 90% of the bid

        // A failed preload ends the bid at once (no wait for the bid timeout).
        val failing = Recorder()
        val second = manager(
            """{"providers":[{"net":"InMobi","settings":{"AccountID":"acc","inter_id":"404","inter_rtb":"4040"}}],
               "inter":[0]}""", failing, activity
        )
        second.loadInterstitial()
        drain()
        assertEquals(listOf("failed Interstitial 3 No Fill"), failing.events)
        // The core holds the manager weakly: keep it alive until here.
        Reference.reachabilityFence(second)
    }

    @Test
    fun loadErrorsReachTheAgentAsMapped() {
        check(StatusCode.NO_FILL, "Failed", "No Fill", 3, 30000L)
        check(StatusCode.REQUEST_TIMED_OUT, "Failed", "Poor internet connection", 0, 10000L)
        check(StatusCode.REPETITIVE_LOAD, "Loaded", null, -1, 0L)
        check(StatusCode.EARLY_REFRESH_REQUEST, "Failed", "The Ad Request cannot be done so frequently", 0, 5000L)
        check(StatusCode.GDPR_COMPLIANCE_ENFORCED, "Failed", "Is not GDPR compliant", 0, 5000L)
        check(StatusCode.SERVER_ERROR, "Failed", "Server error", 0, 30000L)
        check(null, "Failed", null, 0, 30000L)
    }

    /**
     * Builds a fresh interstitial agent and feeds it a status; a null code means no status object
     * is passed. Status, message and load code are compared as one list, so a failure shows all
     * three. When a retry delay is expected, it checks that the agent refuses requests 1 ms before
     * the delay ends and allows them exactly when it ends.
     */
    private fun check(code: StatusCode?, status: String, message: String?, loadCode: Int, retryMillis: Long) {
        val agent = InMobiAdapter().initInterstitial(info)
        InMobiErrorMapper.reportLoadError(agent, code?.let { InMobiAdRequestStatus(it) })
        drain()
        assertEquals("$code", listOf(status, message, loadCode), listOf(agent.status, agent.message, agent.loadCode))
        // REPETITIVE_LOAD passes 0 because it leaves the agent loaded with no retry to wait for.
        if (retryMillis > 0) {
            drain(retryMillis - 1)
            assertFalse("$code", agent.isRequestAllowed)
            drain(1)
            assertTrue("$code", agent.isRequestAllowed)
        }
    }

    @Test
    fun coppaExtraFollowsTheTaggedAudience() {
        val activity = activity()
        val adapter = InMobiAdapter()
        // Tag 1 sends coppa "1" and tag 2 sends "0"; tag 0 leaves the extra out, so get returns
        // null.
        for ((tag, coppa) in listOf(1 to "1", 2 to "0", 0 to null)) {
            CAS.getSettings().taggedAudience = tag
            // New agents are built on each pass, so each one picks up the tag just set.
            val inter = (adapter.initInterstitial(info) as InMobiInterstitialAgent).createInterstitial(activity)
            val banner = (adapter.initBanner(info, AdSize.BANNER) as InMobiBannerAgent).createBanner(activity)
            assertEquals("tag $tag", coppa, inter.extras?.get("coppa"))
            assertEquals("tag $tag", coppa, banner.extras?.get("coppa"))
        }
    }
}
