package com.cleversolutions

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsSettingsData
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the SDK's worker and main threads until both are idle; advance first moves the clock.
 */
fun drain(advanceMillis: Long = 0L) {
    if (advanceMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMillis))
    repeat(40) {
        shadowOf(CASHandler.worker.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * Records what the app hears, one line per event.
 */
class Recorder : AdCallback, MediationManager.AdLoadListener {
    val events = ArrayList<String>()
    var shown: AdStatusHandler? = null

    override fun onAdLoaded(type: AdType) { events.add("loaded $type") }
    override fun onAdFailedToLoad(type: AdType, error: AdError) { events.add("failed $type ${error.code} ${error.message}") }
    override fun onShown(ad: AdStatusHandler) { shown = ad; events.add("shown ${ad.network}") }
    override fun onShowFailed(message: String) { events.add("showFailed $message") }
    override fun onClicked() { events.add("clicked") }
    override fun onComplete() { events.add("complete") }
    override fun onClosed() { events.add("closed") }
}

/**
 * A manager on the settings JSON of the README, built on a new Activity.
 */
fun manager(json: String, recorder: Recorder, activity: Activity = activity()): MediationManager =
    MediationManager(activity, AdsSettingsData.fromJson(json), recorder)
