/*
 * Translates an InMobi load status into exactly one callback on the given mediation agent. Most
 * codes fall through to a single onAdFailedToLoad call with a message, while a few branches return
 * early after making their own call.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.InMobiAdRequestStatus

object InMobiErrorMapper {

    fun reportLoadError(agent: MediationAgent, status: InMobiAdRequestStatus?) {
        // A null status, or a code with no branch, reaches the else branch and passes the status
        // message (possibly null) on unchanged.
        val message = when (status?.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> "No Fill"
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> {
                agent.onAdFailedToLoad("Poor internet connection", 10f)
                return
            }
            // A repeated load is reported as a success rather than a failure, so the agent treats
            // the ad as loaded.
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD -> {
                agent.onAdLoaded()
                return
            }
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST -> {
                agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 5f)
                return
            }
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED -> {
                agent.onAdFailedToLoad("Is not GDPR compliant", 5f)
                return
            }
            else -> status?.message
        }
        agent.onAdFailedToLoad(message)
    }
}
