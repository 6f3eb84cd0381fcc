/*
 * Reports one ad load's outcome: loaded, or failed with an error.
 */
package com.cleversolutions.ads

interface LoadAdCallback {
    fun onAdLoaded()

    fun onAdFailedToLoad(error: AdError)
}
