package com.cleversolutions.ads

import com.cleversolutions.internal.mediation.DebugFlags

/**
 * App settings shared by every manager. Debug mode and muting reach the adapters that are already
 * initialized.
 */
class AdsSettings {
    /** 0 unset, 1 consent given, 2 denied. */
    var userConsent = 0
    /** 0 unset, 1 opted out of sale, 2 opted in. */
    var ccpaStatus = 0
    /** 0 unset, 1 children, 2 not children. */
    var taggedAudience = 0
    var testDeviceIDs: Set<String> = emptySet()
    var userID = ""
    /** Seconds between banner refreshes. */
    var bannerRefreshInterval = 30
    var isExecuteCallbacksInUIThread = true
    var analyticsCollectionEnabled = false

    var mutedAdSounds = false
        set(value) {
            field = value
            DebugFlags.forInitializedAdapters { it.onMuteAdSoundsChanged(value) }
        }

    var debugMode = false
        set(value) {
            field = value
            DebugFlags.forInitializedAdapters { it.onDebugModeChanged(value) }
        }
}
