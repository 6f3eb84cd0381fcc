package com.cleversolutions.ads.mediation

import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AppContext
import com.cleversolutions.internal.bidding.CrossMediationUnit
import org.json.JSONObject

/**
 * A network's adapter: initializes its SDK once and creates its agents and bidding units.
 */
abstract class MediationAdapter(private val net: String) {
    /**
     * 0 initialized, 1 not initialized, 2 initializing, 3 failed.
     */
    var state = 1
        private set
    var errorMessage = ""
        private set
    private var appId = ""
    private val initListeners = ArrayList<MediationInitListener>()

    val contextService: ContextService
        get() = AppContext

    val settings: AdsSettings
        get() = CAS.getSettings()

    fun getNet(): String = net

    fun getAppID(): String = appId

    fun setAppID(id: String) {
        appId = id
    }

    fun getUserID(): String = settings.userID

    /**
     * A value of the app's manifest meta-data, or null.
     */
    fun getMetaData(key: String): String? = try {
        val context = contextService.context
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    } catch (e: Throwable) {
        null
    }

    open fun getAdapterVersion(): String = ""

    open fun getRequiredVersion(): String = ""

    /**
     * The SDK's version; throws when the SDK is missing.
     */
    abstract fun getVersionAndVerify(): String

    open fun prepareSettings(info: MediationInfo) {}

    /**
     * Starts the SDK on the main thread; the SDK's answer ends in onInitialized.
     */
    abstract fun initMain()

    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        throw NotImplementedError()

    open fun initBanner(info: MediationInfo): MediationBannerAgent = throw NotImplementedError()

    open fun initInterstitial(info: MediationInfo): MediationAgent = throw NotImplementedError()

    open fun initRewarded(info: MediationInfo): MediationAgent = throw NotImplementedError()

    /**
     * Type 1 banner, 2 interstitial, 4 rewarded. By default only a cross-mediation unit.
     */
    open fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        val settingsKey = getRemoteField(type, size, true, false) ?: return null
        return getCrossMediation(settingsKey, info.readSettings(), type, info)
    }

    /**
     * The settings key of an ad type: "banner", "inter" or "reward" ("mrec" for a medium rectangle
     * when asked), with "_rtb" for bidding and "_id" otherwise.
     */
    fun getRemoteField(type: Int, size: AdSize?, bidding: Boolean, mrec: Boolean): String? {
        val prefix = when (type) {
            1 -> if (mrec && size == AdSize.MEDIUM_RECTANGLE) "mrec" else "banner"
            2 -> "inter"
            4 -> "reward"
            else -> return null
        }
        return prefix + if (bidding) "_rtb" else "_id"
    }

    /**
     * A unit whose bids go through another mediation, named by "<settingsKey>_cross".
     */
    fun getCrossMediation(
        settingsKey: String,
        config: JSONObject,
        type: Int,
        info: MediationInfo
    ): BiddingUnit? {
        val target = config.optString(settingsKey + "_cross")
        if (target.isEmpty()) return null
        return CrossMediationUnit(type, info, target)
    }

    fun subscribeOnInit(listener: MediationInitListener) {
        synchronized(initListeners) {
            if (!initListeners.contains(listener)) initListeners.add(listener)
        }
    }

    fun initialize() {
        if (state != 1) return
        state = 2
        CASHandler.main {
            try {
                log("Initialize SDK ${getVersionAndVerify()} (required ${getRequiredVersion()}), adapter ${getAdapterVersion()}")
                initMain()
            } catch (e: Throwable) {
                onInitialized(false, e.toString())
            }
        }
    }

    /**
     * The SDK's answer: subscribers hear it on the worker thread.
     */
    fun onInitialized(success: Boolean, error: String) {
        state = if (success) 0 else 3
        errorMessage = error
        if (!success) warning("Initialization failed: $error")
        val listeners = synchronized(initListeners) {
            initListeners.toList().also { initListeners.clear() }
        }
        CASHandler.post {
            for (listener in listeners) listener.onMediationInitialized(this)
        }
    }

    open fun onDebugModeChanged(debug: Boolean) {}

    open fun onMuteAdSoundsChanged(mute: Boolean) {}

    fun log(message: String) {
        if (settings.debugMode) Log.d("CAS", "[$net] $message")
    }

    fun warning(message: String) {
        Log.w("CAS", "[$net] $message")
    }
}
