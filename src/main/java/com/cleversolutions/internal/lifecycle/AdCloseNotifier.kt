package com.cleversolutions.internal.lifecycle

/**
 * Records when the last non-interstitial fullscreen ad closed.
 */
internal object AdCloseNotifier {
    @Volatile
    var lastClosedTime = 0L
        private set

    fun onAdClosed() {
        lastClosedTime = System.currentTimeMillis()
    }
}
