package com.cleversolutions.internal

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mediation settings an app builds its manager with: the providers, each ad type's waterfall as
 * indices into the providers, and eCPM lists matched to the providers by position.
 */
class AdsSettingsData(
    val providers: List<MediationInfo>,
    val banner: IntArray,
    val interstitial: IntArray,
    val rewarded: IntArray,
    val bEcpm: FloatArray = FloatArray(0),
    val iEcpm: FloatArray = FloatArray(0),
    val rEcpm: FloatArray = FloatArray(0),
    val waterfallName: String = "",
    val testMode: Boolean = false
) {
    fun waterfallOf(type: AdType): IntArray = when (type) {
        AdType.Banner -> banner
        AdType.Interstitial -> interstitial
        AdType.Rewarded -> rewarded
        else -> IntArray(0)
    }

    /**
     * The eCPM of the first provider of the network for the ad type, or 0 when there is none.
     */
    fun findNetworkECPM(net: String, type: AdType): Double {
        val ecpm = when (type) {
            AdType.Banner -> bEcpm
            AdType.Interstitial -> iEcpm
            AdType.Rewarded -> rEcpm
            else -> return 0.0
        }
        val index = providers.indexOfFirst { it.net == net }
        return if (index in ecpm.indices) ecpm[index].toDouble() else 0.0
    }

    companion object {
        /**
         * Reads the settings JSON described in the README.
         */
        @JvmStatic
        fun fromJson(json: String): AdsSettingsData {
            val root = JSONObject(json)
            val list = root.optJSONArray("providers") ?: JSONArray()
            val providers = (0 until list.length()).map {
                val item = list.getJSONObject(it)
                MediationInfo(
                    item.getString("net"),
                    item.optJSONObject("settings")?.toString() ?: "{}",
                    item.optInt("lvl", 1)
                )
            }
            return AdsSettingsData(
                providers,
                ints(root.optJSONArray("banner")),
                ints(root.optJSONArray("inter")),
                ints(root.optJSONArray("reward")),
                floats(root.optJSONArray("bEcpm")),
                floats(root.optJSONArray("iEcpm")),
                floats(root.optJSONArray("rEcpm")),
                root.optString("name"),
                root.optBoolean("test")
            )
        }

        private fun ints(array: JSONArray?) =
            IntArray(array?.length() ?: 0) { array!!.getInt(it) }

        private fun floats(array: JSONArray?) =
            FloatArray(array?.length() ?: 0) { array!!.getDouble(it).toFloat() }
    }
}
