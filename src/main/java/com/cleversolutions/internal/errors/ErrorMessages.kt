/*
 * Turns an ad error code into its message text; an unlisted code gives "Error code" with the
 * number.
 */
package com.cleversolutions.internal.errors

internal object ErrorMessages {
    @JvmStatic
    fun forCode(code: Int): String = when (code) {
        0 -> "Internal error"
        3 -> "No Fill"
        5 -> "Adapter not found"
        6 -> "Initialization failed"
        1001 -> "Ad not ready"
        1002 -> "Placement is disabled"
        else -> "Error code $code"
    }
}
