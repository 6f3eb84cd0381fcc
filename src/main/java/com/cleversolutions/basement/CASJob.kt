package com.cleversolutions.basement

import android.os.Handler

/**
 * A delayed task that knows the handler it was posted to, so it can take itself back.
 */
interface CASJob : Runnable {
    var thread: Handler?

    fun cancel()

    fun isActive(): Boolean
}
