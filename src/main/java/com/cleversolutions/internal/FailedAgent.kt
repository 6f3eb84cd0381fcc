package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Holds a waterfall entry whose agent could not be created, so it is not asked again.
 */
internal class FailedAgent(index: Int, code: Int, message: String?) : MediationAgent() {
    init {
        this.index = index
        currStatus = 8
        loadCode = code
        setMessage(message)
    }

    override fun getVersionInfo(): String = ""

    override fun showAd() {
        throw IllegalStateException(error)
    }
}
