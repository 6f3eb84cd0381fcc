/*
 * Lists the ad formats, with None meaning no format.
 */
package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    None
}
