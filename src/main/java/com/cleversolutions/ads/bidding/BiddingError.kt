package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * A failed bid: code 204 is no bid.
 */
class BiddingError(val code: Int, val message: String?, val response: JSONObject?)
