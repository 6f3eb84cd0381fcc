package com.cleversolutions

import com.cleversolutions.adapters.admob.*
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.BannerContainer
import com.google.android.gms.ads.*
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdMobTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val req = AdRequest.Builder().build()

    /** AdMob's side of a custom event: what AEvent told it. */
    private class Listener : ArrayList<String>(), CustomEventInterstitialListener {
        override fun onAdLoaded() { add("loaded") }
        override fun onAdFailedToLoad(error: com.google.android.gms.ads.AdError) { add("failed ${error.code}") }
        override fun onAdClicked() {}; override fun onAdOpened() {}
        override fun onAdClosed() {}; override fun onAdLeftApplication() {}
    }

    /** An interstitial unit registered with the bridge; the manager gives the context. */
    private fun biddingUnit(): AdMobBiddingUnit {
        manager("""{"providers":[]}""", Recorder())
        val unit = AdMobBiddingUnit(2, MediationInfo("AdMob", "{}", 1), "inter-rtb", req)
        drain()
        return unit
    }

    @Test
    fun adMobAdsLoadAndShowThroughTheManager() {
        val rec = Recorder()
        val activity = activity()
        val manager = manager(
            """{"providers":[{"net":"AdMob","settings":{"banner_id":"b-1","inter_id":"i-1","reward_id":"r-1"}}],
               "banner":[0],"inter":[0],"reward":[0],"iEcpm":[2.0],"rEcpm":[3.0]}""", rec, activity
        )
        manager.loadInterstitial()
        manager.loadRewarded()
        drain()
        manager.showInterstitial(activity, rec)
        drain()
        manager.showRewarded(activity, rec)
        drain()
        assertEquals(
            listOf("loaded Interstitial", "loaded Rewarded", "shown AdMob", "complete", "closed", "loaded Interstitial",
                "shown AdMob", "complete", "closed", "loaded Rewarded"), rec.events
        )
        val banner = BannerContainer(activity)
        banner.manager = manager
        banner.loadNextAd()
        drain()
        assertTrue(banner.isAdReady())

        val noFill = Recorder()
        manager("""{"providers":[{"net":"AdMob","settings":{"inter_id":"nofill-1"}}],"inter":[0]}""", noFill)
            .loadInterstitial()
        drain()
        assertEquals(listOf("failed Interstitial 3 No Fill"), noFill.events)
    }

    @Test
    fun aEventPricesTheBiddingUnitThroughTheBridge() {
        val unit = biddingUnit()
        val listener = Listener()
        unit.bid(app, 0, CAS.getSettings(), "1.0")
        AEvent().requestInterstitialAd(app, listener, r(4.0, 2.0), null, null)
        drain()
        // Above the floor: AEvent answers no fill, AdMob goes on and its fill prices the unit.
        assertEquals(listOf("failed 3"), listener)
        assertEquals(3.0, unit.cpm, 1e-9)
        assertEquals(0, unit.priceAccuracy)
        assertTrue(unit.isAdCached())

        // Below the floor AEvent fills, and AdMob's fill served by AEvent counts as no fill.
        unit.bid(app, 0, CAS.getSettings(), "5.0")
        AEvent().requestInterstitialAd(app, listener, r(4.0), null, null)
        assertEquals(listOf("failed 3", "loaded"), listener)
        assertFalse(AdMobBridge.verifyResponse(unit.agent!!, ResponseInfo(AEvent::class.java.name)))
        shadowOf(CASHandler.worker.looper).idle() // the stand-in's own fill stays pending on main
        assertEquals("Price is too low or No Fill", unit.agent!!.error)
        assertEquals(3, unit.currStatus)
        assertFalse(unit.isAdCached())
        // A price seen below the floor retries after 10 s, not 2 min.
        assertFalse(unit.isRequestAllowed())
        ShadowSystemClock.advanceBy(Duration.ofMillis(10_001))
        assertTrue(unit.isRequestAllowed())
    }

    @Test
    fun appOpenAdReportsOnceAndShowsOnce() {
        val activity = activity()
        val loads = ArrayList<String>()
        val callback = object : LoadAdCallback {
            override fun onAdLoaded() { loads.add("loaded") }
            override fun onAdFailedToLoad(error: AdError) { loads.add("failed ${error.code}") }
        }
        val ad = AdMobAppOpenAd("open-1", req)
        ad.loadAd(activity, false, callback)
        drain()
        ad.onAdFailedToLoad(LoadAdError(3, "late", "x")) // a second result reaches nobody
        AdMobAppOpenAd("nofill-open", req).loadAd(activity, true, callback)
        drain()
        assertEquals(listOf("loaded", "failed 3"), loads)

        ad.loadAd(activity, false, callback)
        drain()
        val rec = Recorder()
        ad.show(activity, rec, false)
        drain()
        ad.show(activity, rec, false)
        assertEquals(listOf("shown AdMob", "closed", "showFailed Not ready"), rec.events)
    }

    private fun r(cpm: Double, next: Double = -1.0) = JSONObject().put("cpm", cpm).put("next", next).toString()

    /** A bid at the floor fed the responses, then the fill: its cpm, after "stop" when stopped. */
    private fun AdMobBiddingUnit.price(floor: String, vararg responses: String?): String {
        bid(app, 0, CAS.getSettings(), floor)
        var stopped = false
        for (r in responses) stopped = processResponse(r)
        onLoaded(agent!!)
        return if (stopped) "stop $cpm" else "$cpm"
    }

    @Test
    fun processResponsePricingRules() {
        val u = biddingUnit()
        // First price: halfway to next (see the AEvent test), or itself.
        assertEquals("4.0", u.price("0", r(4.0)))
        // Falling: halfway to next; else down half the fall, at most to half the price.
        assertEquals("2.0", u.price("0", r(4.0), r(3.0, 1.0)))
        assertEquals("4.0", u.price("0", r(10.0), r(6.0)))
        assertEquals("2.0", u.price("0", r(10.0), r(4.0)))
        // A price that does not fall is refused and changes nothing.
        assertEquals("3.0", u.price("0", r(4.0, 2.0), r(4.0)))
        // Missing: with no price yet the fill is unpriced; after one, extrapolated and stopped.
        assertEquals("500.0", u.price("0", "no json"))
        assertEquals(2, u.priceAccuracy)
        assertEquals("stop 1.0", u.price("0", r(4.0, 2.0), null))
        // Below the floor stops; at the floor goes on.
        assertEquals("stop 1.4", u.price("1.5", r(1.4)))
        assertEquals("1.5", u.price("1.5", r(1.5)))
    }
}
