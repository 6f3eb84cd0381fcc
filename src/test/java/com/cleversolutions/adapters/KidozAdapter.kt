/*
 * A test network that reports successful initialization at once and hands out interstitial agents
 * whose requests never call back, so a waterfall can get past it only by timing out.
 */
package com.cleversolutions.adapters

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo

/** A test network whose SDK never answers a request. */
class KidozAdapter : MediationAdapter("Kidoz") {
    override fun getVersionAndVerify() = "test"
    override fun initMain() = onInitialized(true, "")
    override fun initInterstitial(info: MediationInfo): MediationAgent = SilentAgent()

    class SilentAgent : MediationAgent() {
        override fun getVersionInfo() = ""
        override fun requestAd() {}
        override fun showAd() {}
    }
}
