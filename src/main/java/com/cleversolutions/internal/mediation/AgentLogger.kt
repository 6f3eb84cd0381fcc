/*
 * Logging contract for mediation agents, with an optional context and agent attachment.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent

internal interface AgentLogger {
    val context: Context?

    fun log(message: String, optional: Boolean = false)

    fun logMessage(message: String)

    fun attachAgent(agent: MediationAgent)
}
