package com.cleversolutions.internal.bidding

import android.content.Context
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo

/**
 * A provider whose bids come through another mediation's unit (the target network). It hands its
 * data to that unit and takes no part in the round itself.
 */
internal class CrossMediationUnit(type: Int, data: MediationInfo, private val target: String) :
    BiddingUnit(type, data, false) {

    fun getTargetNetwork(): String = target

    override fun bid(context: Context, testMode: Int, settings: AdsSettings, floor: String) {
        onBidRequestFailed("Bids through $target")
    }

    override fun initAgent(): MediationAgent = throw IllegalStateException("Bids through $target")

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        listener.onBidRequestFailed(BiddingError(0, "Bids through $target", null))
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        log("Loss notice goes to $target")
    }

    private fun log(message: String) {
        manager.get()?.logNetworkMessage(message, network, true)
    }
}
