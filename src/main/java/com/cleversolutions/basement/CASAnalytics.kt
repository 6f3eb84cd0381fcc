package com.cleversolutions.basement

import android.os.Bundle
import android.util.Log

/**
 * Writes each analytics event with its values to the log.
 */
object CASAnalytics {
    @JvmStatic
    fun log(event: String, params: Bundle) {
        val values = params.keySet().sorted().joinToString(", ") { "$it=${params.get(it)}" }
        Log.i("CAS", "Analytics $event: $values")
    }
}
