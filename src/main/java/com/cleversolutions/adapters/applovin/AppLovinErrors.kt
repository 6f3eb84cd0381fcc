package com.cleversolutions.adapters.applovin

import com.applovin.sdk.AppLovinErrorCodes
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Maps AppLovin load codes to messages. No fill passes 60, codes -7, -22, -800 and -900 pass 120
 * (2 * 60), and others omit the value.
 */
internal fun MediationAgent.reportLoadError(code: Int) {
    val message = when (code) {
        AppLovinErrorCodes.FETCH_AD_TIMEOUT -> "Fetch ad timeout"
        AppLovinErrorCodes.NO_NETWORK -> "No net"
        -7 -> "Invalid Zone"
        -22 -> "SDK Disabled"
        -800 -> "Invalid response or wrong OS"
        -900 -> "Invalid URL"
        AppLovinErrorCodes.NO_FILL -> return onAdFailedToLoad("No Fill", 60F)
        else -> "UNSPECIFIED_ERROR $code"
    }
    if (code == -7 || code == -22 || code == -800 || code == -900) {
        onAdFailedToLoad(message, 2 * 60F)
    } else {
        onAdFailedToLoad(message)
    }
}
