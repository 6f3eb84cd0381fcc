/*
 * App-open ad contract: an availability check, a load for a given orientation with a callback, and
 * a show with optional immersive mode.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

interface AppOpenAdAdapter {
    val isAdAvailable: Boolean

    fun loadAd(context: Context, isLandscape: Boolean, callback: LoadAdCallback?)

    fun show(activity: Activity, callback: AdCallback?, immersive: Boolean)
}
