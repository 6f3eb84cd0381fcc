/*
 * Loads an interstitial through a two-entry waterfall in which the first, higher-priced AdMob
 * entry has no fill. It then shows the Unity entry that filled and checks the events and the
 * reported price.
 */
package com.cleversolutions

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {

    @Test
    fun loadsThroughTheWaterfallAndShows() {
        val recorder = Recorder()
        val activity = activity()
        val manager = manager(
            """{"providers":[
                {"net":"AdMob","settings":{"inter_id":"nofill-1"}},
                {"net":"Unity","settings":{"GameID":"g1","inter_id":"video-2"}}],
               "inter":[0,1],"iEcpm":[3.0,2.0]}""", recorder, activity
        )
        manager.loadInterstitial()
        drain()
        assertEquals(listOf("loaded Interstitial"), recorder.events)

        manager.showInterstitial(activity, recorder)
        drain()
        assertEquals(
            listOf("loaded Interstitial", "shown Unity", "complete", "closed", "loaded Interstitial"),
            recorder.events
        )
        // 1.8 is 90% of Unity's iEcpm of 2.0: the app hears the reduced price, not the configured
        // one.
        assertEquals(1.8, recorder.shown!!.cpm, 0.0001)
    }
}
