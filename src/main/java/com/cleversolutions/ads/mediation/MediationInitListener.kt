/*
 * Called once an adapter's SDK initialization ends, whether it succeeded or failed.
 */
package com.cleversolutions.ads.mediation

interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
