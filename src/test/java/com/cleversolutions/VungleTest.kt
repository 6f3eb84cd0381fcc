/*
 * Drives the Vungle adapter under Robolectric in two ways. The first test loads banner, medium
 * rectangle, interstitial and rewarded ads through a manager built from a JSON config, then checks
 * the Recorder's event lists and the views placed in each container. The second feeds
 * VungleException codes straight into each agent's onError and checks what its LoadListener hears.
 * Each step is followed by drain() before its events are checked.
 */
package com.cleversolutions

import android.view.ViewGroup
import com.cleversolutions.adapters.vungle.VungleBannerAgent
import com.cleversolutions.adapters.vungle.VungleInterstitialAgent
import com.cleversolutions.adapters.vungle.VungleNativeAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.BannerContainer
import com.cleversolutions.internal.mediation.LoadListener
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VungleTest {

    @Test
    fun bannerMrecInterstitialAndRewardedThroughTheManager() {
        val recorder = Recorder()
        val activity = activity()
        // One provider serves all four formats from its own placement ids, and the banner, inter
        // and reward lists each point at provider index 0.
        val m = manager(
            """{"providers":[{"net":"Vungle","settings":{"AppID":"app1","banner_id":"v-banner",
                "mrec_id":"v-mrec","inter_id":"v-inter","reward_id":"v-video"}}],
               "banner":[0],"inter":[0],"reward":[0]}""", recorder, activity
        )
        val banner = BannerContainer(activity).apply { manager = m; size = AdSize.BANNER; adListener = recorder }
        banner.loadNextAd()
        drain()
        val mrec = BannerContainer(activity).apply { manager = m; size = AdSize.MEDIUM_RECTANGLE; adListener = recorder }
        mrec.loadNextAd()
        drain()
        // Each container yields its own loaded and shown pair, so two pairs in a row mean both
        // sizes filled from Vungle.
        assertEquals(listOf("loaded Banner", "shown Vungle", "loaded Banner", "shown Vungle"), recorder.events)
        // The container wraps the ad in a ViewGroup, so the network's view sits one level down.
        assertTrue((banner.getChildAt(0) as ViewGroup).getChildAt(0) is VungleBanner)
        // The medium rectangle is the native ad's view, not a banner.
        val native = (mrec.getChildAt(0) as ViewGroup).getChildAt(0)
        assertTrue(native != null && native !is VungleBanner)

        recorder.events.clear()
        m.loadInterstitial()
        drain()
        m.showInterstitial(activity, recorder)
        drain()
        m.loadRewarded()
        drain()
        m.showRewarded(activity, recorder)
        drain()
        // After each close the manager reports a new load, so every show is followed by complete,
        // closed and a fresh loaded event.
        assertEquals(
            listOf(
                "loaded Interstitial", "shown Vungle", "complete", "closed", "loaded Interstitial",
                "loaded Rewarded", "shown Vungle", "complete", "closed", "loaded Rewarded"
            ), recorder.events
        )
    }

    @Test
    fun errorCodesOfEveryAgent() {
        // All three agents share the placement "v-p", so each must map the same error codes in the
        // same way.
        for (agent in listOf(VungleBannerAgent("v-p", null), VungleInterstitialAgent("v-p", null), VungleNativeAgent("v-p", null))) {
            val heard = ArrayList<String>()
            agent.loadListener = object : LoadListener {
                override fun onLoaded(agent: MediationAgent) { heard.add("loaded") }
                override fun onFailedToLoad(agent: MediationAgent) { heard.add("failed ${agent.loadCode} ${agent.message}") }
            }
            // 8, an operation already running, is only logged; other placements are not this agent's.
            agent.onError("v-p", VungleException(8))
            agent.onError("v-other", VungleException(1))
            drain()
            // The class name labels the assertion, so a failure names the agent.
            assertEquals(agent.javaClass.simpleName, emptyList<String>(), heard)

            agent.onError("v-p", VungleException(1))
            agent.onError("v-p", VungleException(10))
            drain()
            // Code 1 becomes load code 3 and code 10 becomes load code 0, each with its own
            // message.
            assertEquals(listOf("failed 3 No Fill", "failed 0 No ad is loaded for this placement, unable to play"), heard)

            // 13 waits 500 seconds before the next request, far past the usual load timeout.
            heard.clear()
            agent.onError("v-p", VungleException(13))
            drain()
            assertEquals(listOf("failed 0 Placement not found"), heard)
            // At 60 seconds the wait still holds; 60 + 441 = 501 seconds passes the 500-second
            // mark, and requests are allowed again.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
            assertFalse(agent.isRequestAllowed)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(441))
            assertTrue(agent.isRequestAllowed)
        }
    }
}
