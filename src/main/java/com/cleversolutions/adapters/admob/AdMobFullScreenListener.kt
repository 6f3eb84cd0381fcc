/*
 * Forwards Google Mobile Ads full-screen content events to a mediation agent. A failed show passes
 * the error's string form, or "Internal" when the error is null.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AdMobFullScreenListener(private val agent: MediationAgent) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() = agent.onAdShown()

    override fun onAdDismissedFullScreenContent() = agent.onAdClosed()

    override fun onAdFailedToShowFullScreenContent(error: AdError?) {
        agent.showFailed(error?.toString() ?: "Internal")
    }

    override fun onAdClicked() = agent.onAdClicked()
}
