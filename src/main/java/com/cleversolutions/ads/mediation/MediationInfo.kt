package com.cleversolutions.ads.mediation

import com.cleversolutions.internal.mediation.DebugFlags
import org.json.JSONObject

/**
 * One provider of the settings data: its network, its settings JSON and its waterfall level.
 */
class MediationInfo(val net: String, private val settings: String, val lvl: Int) {

    val identifier: String
        get() = net

    fun readSettings(): JSONObject = try {
        JSONObject(settings)
    } catch (e: Exception) {
        JSONObject()
    }

    fun value(key: String, default: String): String = readSettings().optString(key, default)

    /**
     * Demo providers use the networks' test ids: in test mode, or when the provider has no settings.
     */
    fun isDemo(): Boolean = DebugFlags.isTestMode() == true || readSettings().length() == 0

    override fun toString(): String = "$net:$lvl"
}
