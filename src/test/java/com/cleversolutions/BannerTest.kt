/*
 * Drives BannerContainer through a MediationManager built from settings JSON and checks what its
 * adListener hears as banners load, show, hide, refresh, fail or fall back to last-page content.
 * Each container gets the class-wide Recorder as its adListener, while the manager gets its own
 * fresh Recorder. Load callbacks therefore go elsewhere, and recorder.events holds only show,
 * click, failure and close events. Some tests change the refresh interval and the load timeout,
 * which are global settings, and both are put back after every test. drain() runs queued work, and
 * drain(n) first moves the clock forward n milliseconds.
 */
package com.cleversolutions

import android.content.Intent
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.BannerContainer
import com.cleversolutions.internal.TimeoutConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val activity = activity()
    private val recorder = Recorder()

    /**
     * Builds a BANNER-sized container bound to the given manager. A container whose size or
     * manager differs from the banner manager's is refused, as the last test shows.
     */
    private fun banner(manager: MediationManager) = BannerContainer(activity).apply {
        this.manager = manager
        size = AdSize.BANNER
        adListener = recorder
    }

    @After
    fun reset() {
        // Restores 30 and 30000 because both values live in shared singletons and would otherwise
        // leak a shorter refresh or timeout into the next test.
        CAS.getSettings().bannerRefreshInterval = 30
        TimeoutConfig.timeout = 30000L
    }

    @Test
    fun bannerLoadsShowsHidesAndLoadsNext() {
        val manager = manager(
            """{"providers":[{"net":"Unity","settings":{"GameID":"g1","banner_id":"b-1"}}],"banner":[0]}""",
            Recorder(), activity
        )
        val container = banner(manager)
        container.loadNextAd()
        drain()
        assertEquals(listOf("shown Unity"), recorder.events)
        // Kept so that after destroy the test can prove the reload put a new view in the container
        // instead of reusing this one.
        val first = container.getChildAt(0)
        // Hiding removes the ad view from the container and reports closed to the listener.
        container.hide()
        drain()
        assertEquals(0, container.childCount)
        assertEquals(listOf("shown Unity", "closed"), recorder.events)

        // Destroying disposes the agent, so the next load asks the network again.
        container.destroy()
        container.loadNextAd()
        drain()
        assertEquals(listOf("shown Unity", "closed", "shown Unity"), recorder.events)
        assertNotSame(first, container.getChildAt(0))
    }

    @Test
    fun emptyBannersKeepWaitingOnlyWithAutoload() {
        val disabled = manager("""{"providers":[{"net":"Unity"}],"banner":[]}""", Recorder(), activity)
        banner(disabled).loadNextAd()
        drain()
        assertEquals(listOf("showFailed Placement is disabled"), recorder.events)
        // A canceled view is not queued, so a retry asks for nothing.
        disabled.getBannerManager(AdSize.BANNER).onRetry()
        drain()
        assertEquals(listOf("showFailed Placement is disabled"), recorder.events)

        // A one-second timeout, so drain(1001) passes it and the queued container retries.
        TimeoutConfig.timeout = 1000L
        val json = """{"providers":[{"net":"AdMob","settings":{"banner_id":"nofill-1"}}],"banner":[0]}"""
        banner(manager(json, Recorder(), activity)).loadNextAd()
        drain()
        // 1001 ms is one past the timeout, so the failure count reaches two before it is checked.
        drain(1001)
        // Queued with autoload: the retry after the timeout fails again.
        assertEquals(2, recorder.events.count { it == "showFailed No Fill" })

        val once = Recorder()
        banner(manager(json, Recorder(), activity)).apply {
            // With autoload off, the container is not retried after the no-fill, so its listener
            // hears the failure once.
            autoload = false
            adListener = once
        }.loadNextAd()
        drain()
        drain(1001)
        assertEquals(listOf("showFailed No Fill"), once.events)
    }

    @Test
    fun lastPageContentFillsAnEmptyBanner() {
        val manager = manager(
            """{"providers":[{"net":"AdMob","settings":{"banner_id":"nofill-1"}}],"banner":[0]}""",
            Recorder(), activity
        )
        // Last-page content is used here because the waterfall's only entry has no fill.
        manager.lastPageAdContent = LastPageAdContent("Play our game", "https://example.com/game")
        val container = banner(manager)
        container.loadNextAd()
        drain()
        // The fallback view is a TextView carrying the content's headline.
        val view = container.getChildAt(0) as TextView
        assertEquals("Play our game", view.text.toString())
        // A click reports clicked and starts an ACTION_VIEW intent for the content's link, which
        // is read back from the shadow application.
        view.performClick()
        drain()
        assertEquals("clicked", recorder.events.last())
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/game", intent.dataString)
    }

    @Test
    fun shownBannerIsRefreshedWhenRefreshable() {
        // A 10 s interval, so drain(10001) crosses it once and the second Unity entry is shown in
        // the same container.
        CAS.getSettings().bannerRefreshInterval = 10
        // The banner shown stays in its view while the next entry loads.
        val unity = banner(manager(
            """{"providers":[{"net":"Unity","settings":{"GameID":"g1","banner_id":"b-1"}},
                {"net":"Unity","settings":{"GameID":"g1","banner_id":"b-2"}}],"banner":[0,1]}""",
            Recorder(), activity
        ))
        unity.loadNextAd()
        drain()
        drain(10001)
        assertEquals(listOf("shown Unity", "shown Unity"), recorder.events)

        // AdMob refreshes its own banners at intervals of 30 s and more.
        CAS.getSettings().bannerRefreshInterval = 30
        unity.destroy()
        recorder.events.clear()
        val admob = banner(manager(
            """{"providers":[{"net":"AdMob","settings":{"banner_id":"b-2"}}],"banner":[0]}""",
            Recorder(), activity
        ))
        admob.loadNextAd()
        drain()
        drain(30001)
        assertEquals(listOf("shown AdMob"), recorder.events)
    }

    @Test
    fun containersOfAnotherSizeOrManagerAreRefused() {
        val json = """{"providers":[{"net":"Unity"}],"banner":[0]}"""
        val manager = manager(json, Recorder(), activity)
        val other = manager(json, Recorder(), activity)
        // Cleared so the assertions read only the errors logged by these two loads.
        ShadowLog.clear()
        val bannerManager = manager.getBannerManager(AdSize.BANNER)
        bannerManager.loadContainer(BannerContainer(activity).apply {
            this.manager = manager
            size = AdSize.LEADERBOARD
        })
        bannerManager.loadContainer(BannerContainer(activity).apply { this.manager = other })
        val errors = ShadowLog.getLogsForTag("CAS").map { it.msg }
        // Both refusals are logged under the tag CAS with the banner manager's label, 320x50 for
        // BANNER.
        assertTrue(errors.contains("Banner(320x50) | Try load not match ad size"))
        assertTrue(errors.contains("Banner(320x50) | Try load not match mediation manager"))
    }
}
