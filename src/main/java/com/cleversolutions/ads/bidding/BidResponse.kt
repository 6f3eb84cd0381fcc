package com.cleversolutions.ads.bidding

/**
 * A bid's price; waitWinLoseNotice when the network expects win and loss notices.
 */
class BidResponse(val cpm: Double, val waitWinLoseNotice: Boolean = false)
