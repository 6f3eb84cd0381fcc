package com.cleversolutions.internal

/**
 * The load timeout in milliseconds. A single request waits a sixth of it.
 */
internal object TimeoutConfig {
    @JvmStatic
    var timeout = 30000L
}
