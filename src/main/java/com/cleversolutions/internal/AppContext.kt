/*
 * Tracks the application context and the app's current Activity for the mediation code. init must
 * run first: it stores the application context, holds an Activity passed to it and registers
 * lifecycle callbacks, after which each resumed Activity replaces the weak reference.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import com.cleversolutions.ads.mediation.ContextService
import java.lang.ref.WeakReference

/**
 * The application context and the app's current Activity, followed through the activity lifecycle.
 */
internal object AppContext : ContextService, Application.ActivityLifecycleCallbacks {
    private var application: Context? = null
    var activityRef = WeakReference<Activity>(null)
    /** The settings data of the last manager built. */
    var settingsData: AdsSettingsData? = null

    override val context: Context
        get() = application ?: throw IllegalStateException("No manager was built yet")

    override val activity: Activity
        get() = activityRef.get() ?: throw ActivityNotFoundException("No resumed Activity")

    fun init(context: Context) {
        if (context is Activity) activityRef = WeakReference(context)
        val app = context.applicationContext
        // Registers only when the application differs from the stored one, so repeated init calls
        // with the same app do not add the callbacks twice.
        if (app != application && app is Application) app.registerActivityLifecycleCallbacks(this)
        application = app
    }

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Clears only when the destroyed Activity is the one held, so destroying a background
        // Activity keeps the resumed one.
        if (activityRef.get() == activity) activityRef = WeakReference(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
