package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context

/**
 * The application context and the current Activity; reading the Activity throws
 * ActivityNotFoundException when there is none.
 */
interface ContextService {
    val context: Context
    val activity: Activity
}
