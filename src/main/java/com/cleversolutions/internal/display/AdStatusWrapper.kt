/*
 * Presents a shown agent to the app's onShown callback. Network, identifier, type, accuracy and
 * version are passed through, while cached is always reported true, error and status are always
 * empty, and toggleIgnoreMode does nothing.
 */
package com.cleversolutions.internal.display

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType

internal class AdStatusWrapper(private val internalAd: AdStatusHandler) : AdStatusHandler {
    override fun getError(): String = ""
    override fun getNetwork(): String = internalAd.network
    override fun getIdentifier(): String = internalAd.identifier
    override fun getAdType(): AdType = internalAd.adType
    override fun isAdCached(): Boolean = true
    override fun getStatus(): String = ""
    override fun toggleIgnoreMode() {
    }
    /**
     * When accuracy is not 2, an agent CPM of 2.0 is reported by getCpm below as 1.8.
     */
    override fun getPriceAccuracy(): Int = internalAd.priceAccuracy
    // Price accuracy 2 reports no price; otherwise 90% of the agent's CPM is reported
    override fun getCpm(): Double = if (internalAd.priceAccuracy == 2) 0.0
            else internalAd.cpm * 0.9
    override fun getVersionInfo(): String = internalAd.versionInfo
}
