/*
 * Holds one AdsSettings instance for the whole process, shared by every caller of getSettings.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings

object CAS {
    private val settings = AdsSettings()

    @JvmStatic
    fun getSettings(): AdsSettings = settings
}
