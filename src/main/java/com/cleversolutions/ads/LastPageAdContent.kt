package com.cleversolutions.ads

/**
 * The app's own ad, shown in a banner when no network fills it.
 */
class LastPageAdContent(
    val headline: String,
    val destinationURL: String
)
