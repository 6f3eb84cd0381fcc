package com.cleversolutions.ads

import com.cleversolutions.internal.errors.ErrorMessages

/**
 * A load or show error: its code and the message ErrorMessages gives for it.
 */
class AdError(val code: Int) {
    val message: String
        get() = ErrorMessages.forCode(code)

    override fun toString(): String = "$code: $message"
}
