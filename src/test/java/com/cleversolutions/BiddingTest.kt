/*
 * Checks the bidding round that runs beside the interstitial waterfall: who wins, what each
 * network is told and what the app hears. The first two tests go through a MediationManager whose
 * JSON lists InMobi and MAX bidding units ahead of a Unity waterfall entry. With debug mode on,
 * they read the win, loss and skip notices from the CAS log tag. The last test drives
 * BiddingManager directly with PriceUnit stubs to check ranking, the clearing price sent with each
 * win notice and the floor each unit receives.
 */
package com.cleversolutions

import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.bidding.BiddingManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BiddingTest {

    /** A unit of the test network "Kidoz" that bids a given price and records what it is sent. */
    class PriceUnit(private val price: Double, cached: Boolean) :
        BiddingUnit(2, MediationInfo("Kidoz", "{}", 1), false) {
        /**
         * The floor string passed to the last bid() call; it stays empty for a unit that is never
         * asked to bid.
         */
        var floor = ""
        /**
         * The price from the last win notice; it stays at -1 until a notice arrives.
         */
        var clearingPrice = -1.0

        init {
            // Seeds a bid so the unit has a price for ranking before any round runs.
            setBid(BidResponse(price))
            // The cached flag is expressed only through this status value, and it places the unit
            // in the first ranking group.
            if (cached) currStatus = 0
        }

        override fun bid(context: Context, testMode: Int, settings: AdsSettings, floor: String) {
            this.floor = floor
            // Answers synchronously with the same price, so a round completes within the next
            // drain.
            setBid(BidResponse(price))
            onRequestSuccess()
        }

        /**
         * Throws, so any path that builds an agent from this stub fails the test.
         */
        override fun initAgent(): MediationAgent = throw UnsupportedOperationException()
        override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
            clearingPrice = price
        }
        override fun sendLossNotice(reason: Int, price: Double) {}
    }

    @After
    fun reset() {
        CAS.getSettings().debugMode = false
    }

    @Test
    fun bestBidWinsAndIsShown() {
        // Debug mode makes the round write the notices checked below to the CAS log.
        CAS.getSettings().debugMode = true
        ShadowLog.clear()
        val recorder = Recorder()
        val activity = activity()
        val manager = manager(
            """{"providers":[
                {"net":"InMobi","settings":{"AccountID":"acc","inter_rtb":"1001"}},
                {"net":"MAX","settings":{"SDK_KEY":"key","inter_rtb":"max-1"}},
                {"net":"Unity","settings":{"GameID":"g1","inter_id":"video-1"}}],
               "inter":[2],"iEcpm":[0,0,1.0]}""", recorder, activity
        )
        manager.loadInterstitial()
        drain()
        assertEquals(listOf("loaded Interstitial"), recorder.events)
        val logs = ShadowLog.getLogsForTag("CAS").map { it.msg }
        assertTrue(logs.any { it.endsWith("[InMobi] Send Win notice, clearing price: 2.0") })
        assertTrue(logs.any { it.contains("[MAX] Send Loss notice") })
        assertTrue(logs.any { it.endsWith("Skipped with floor 2.5") })

        manager.showInterstitial(activity, recorder)
        drain()
        assertEquals("shown InMobi", recorder.events[1])
        // The round's floor follows its best bid, 2.5 here, and the shown cpm is 90% of it: 2.5 ×
        // 0.9 = 2.25.
        assertEquals(2.25, recorder.shown!!.cpm, 0.0001)
    }

    @Test
    fun failedBidsLeaveTheRoundToTheOthers() {
        val activity = activity()
        val json = """{"providers":[
                {"net":"InMobi","settings":{"AccountID":"acc","inter_rtb":"404"}},
                {"net":"MAX","settings":{"SDK_KEY":"key","inter_rtb":"max-1"}},
                {"net":"Unity","settings":{"GameID":"g1","inter_id":"video-1"}}],
               "inter":[2],"iEcpm":[0,0,1.0]}"""
        val recorder = Recorder()
        val manager = manager(json, recorder, activity)
        manager.loadInterstitial()
        drain()
        manager.showInterstitial(activity, recorder)
        drain()
        // InMobi's rtb id makes its bid fail, so MAX takes the round and is shown.
        assertEquals("shown MAX", recorder.events[1])

        // No bid at all: the waterfall decides.
        val waterfall = Recorder()
        // With MAX's bid failing as well, no unit bids and the Unity entry fills.
        val other = manager(json.replace("max-1", "nofill-max"), waterfall, activity)
        other.loadInterstitial()
        drain()
        other.showInterstitial(activity, waterfall)
        drain()
        assertEquals("shown Unity", waterfall.events[1])
    }

    @Test
    fun rankingClearingPriceAndFloor() {
        val low = PriceUnit(1.5, true)
        val high = PriceUnit(2.5, false)
        val winner = PriceUnit(2.0, true)
        val bidding = BiddingManager(AdType.Interstitial, mutableListOf(high, low, winner))
        // Cached bids first, each group by price.
        assertEquals(listOf(winner, low, high), bidding.bidItems)

        // Each unit clears at the next lower bid price: winner at 1.5 from low, and high at 2.0
        // from winner. low has no lower bid and clears at 1.2.
        bidding.sendWinNotice(winner, 1.0)
        assertEquals(1.5, winner.clearingPrice, 0.0001)
        bidding.sendWinNotice(high, 0.0)
        assertEquals(2.0, high.clearingPrice, 0.0001)
        bidding.sendWinNotice(low, 0.0)
        assertEquals(1.2, low.clearingPrice, 0.0001)

        // The floor is cut to two decimals; a unit whose last price is far below the best is skipped.
        val first = PriceUnit(3.0, false)
        val far = PriceUnit(1.0, false)
        far.resetBid()
        val round = BiddingManager(AdType.Interstitial, mutableListOf(first, far))
        manager("{}", Recorder())
        // 1.239 is cut, not rounded, which gives "1.23" and not "1.24".
        round.startBidding(1.239)
        drain()
        assertEquals("1.23", first.floor)
        assertEquals("", far.floor)
        // The detached round's task stays current, and the floor follows its best bid.
        assertEquals(3.0, round.floorPrice, 0.0001)
    }
}
