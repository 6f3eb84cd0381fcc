/*
 * Receives a bid request's outcome: an error, or the raw JSON response.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

interface BiddingResponseListener {
    fun onBidRequestFailed(error: BiddingError)

    fun onBidResponse(response: JSONObject)
}
