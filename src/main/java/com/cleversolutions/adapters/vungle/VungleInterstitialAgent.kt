/*
 * Runs a Vungle full-screen ad for one placement and optional ad markup through the static Vungle
 * API. requestAd reports success at once when Vungle can already play the ad and otherwise calls
 * Vungle.loadAd. showAd plays the ad with the mute setting taken from adSettings. Every callback
 * that acts first checks that its placement matches this one, so events for other placements
 * sharing the SDK are ignored.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

class VungleInterstitialAgent(private val placement: String, private val adMarkup: String?)
    : MediationAgent(), LoadAdCallback, PlayAdCallback {

    override fun creativeId(creativeId: String?) {
    }

    override fun getVersionInfo(): String = "6.10.3"

    override fun isAdReady(): Boolean {
        // Both the base agent's state and Vungle's own cache must agree; if either one fails, the
        // ad is not ready.
        return super.isAdReady() && Vungle.canPlayAd(placement, adMarkup)
    }

    override fun onAdClick(placement: String?) {
        if (placement == this.placement) {
            onAdClicked()
        }
    }

    /**
     * Only the single-argument end callback closes the ad; the three-argument overload does
     * nothing.
     */
    override fun onAdEnd(placement: String?) {
        if (placement == this.placement) {
            onAdClosed()
        }
    }

    override fun onAdEnd(placement: String?, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {
    }

    override fun onAdLeftApplication(id: String?) {
    }

    override fun onAdLoad(placement: String?) {
        if (placement == this.placement) {
            onAdLoaded()
        }
    }

    /**
     * A reward notice from Vungle is reported as completion.
     */
    override fun onAdRewarded(placement: String?) {
        if (placement == this.placement) {
            onAdCompleted()
        }
    }

    override fun onAdStart(placement: String?) {
        if (placement == this.placement) {
            onAdShown()
        }
    }

    override fun onAdViewed(id: String?) {
    }

    override fun onError(placement: String?, reason: VungleException?) {
        if (placement == this.placement) {
            // A null reason gives "Unknown error" and NO_SERVE gives "No Fill"; other unlisted
            // codes pass on the localized message.
            val message = if (reason == null) {
                onAdFailedToLoad("Unknown error")
                return
            } else when (reason.exceptionCode) {
                VungleException.NO_SERVE -> "No Fill"
                // An operation still going on is only logged, and no failure callback is made.
                VungleException.OPERATION_ONGOING -> {
                    log(reason.localizedMessage!!)
                    return
                }
                VungleException.PLACEMENT_NOT_FOUND -> {
                    onAdFailedToLoad("Placement not found", 500f)
                    return
                }
                else -> reason.localizedMessage
            }
            onAdFailedToLoad(message)
        }
    }

    override fun requestAd() {
        // An ad Vungle can already play counts as loaded without starting another load.
        if (Vungle.canPlayAd(placement, adMarkup)) {
            onAdLoaded()
        } else {
            Vungle.loadAd(placement, adMarkup, AdConfig(), this)
        }
    }

    override fun showAd() {
        val config = AdConfig()
        config.setMuted(adSettings.mutedAdSounds)
        Vungle.playAd(placement, adMarkup, config, this)
    }

}
