/*
 * Configures and starts the AppLovin SDK, then hands out banner, interstitial, rewarded and
 * bidding units. prepareSettings may take the SDK key from remote settings. initBidding, for
 * networks other than "AppLovin", collects MAX unit IDs and switches maxMediation on. initMain
 * then applies privacy flags, builds AppLovinSdkSettings with the collected unit IDs, creates sdk
 * and calls initializeSdk; the resulting onSdkInitialized reports success. Bidding setup therefore
 * only affects startup if it runs before initMain. sdk must also be set before any agent is built
 * or any settings callback fires.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

open class AppLovinAdapter(net: String) : MediationAdapter(net), AppLovinSdk.SdkInitializationListener,
    AppLovinCommunicatorSubscriber {
    /**
     * lateinit: read by every agent factory and by the debug and mute callbacks. Reading it before
     * initMain throws UninitializedPropertyAccessException.
     */
    lateinit var sdk: AppLovinSdk
    /**
     * Set by initBidding. It makes initMain use the activity rather than the application context
     * and set the "max" mediation provider.
     */
    private var maxMediation: Boolean = false
    /**
     * Filled by initBidding with each accepted unit ID, without any duplicate check, and passed to
     * the SDK settings in initMain.
     */
    private val initAdUnitIds = ArrayList<String>()

    override fun getCommunicatorId(): String = "cleveradssolutions"

    override fun getAdapterVersion(): String = "11.0.0.0"

    override fun getRequiredVersion(): String = "11.0.0"

    override fun getVersionAndVerify(): String {
        return AppLovinSdk.VERSION
    }

    override fun prepareSettings(info: MediationInfo) {
        // Demo info keeps the app ID empty, so initMain then falls back to the placeholder key.
        if (getAppID().isEmpty() && !info.isDemo()) {
            setAppID(info.readSettings().optString("SDK_KEY"))
        }
    }

    override fun initMain() {
        if (getAppID().isEmpty()) {
            setAppID("YOUR_APPLOVIN_SDK_KEY")
        }
        val context = if (maxMediation) contextService.activity else contextService.context
        // Metadata "AL_gdpr" wins when present: "1" grants consent and any other value denies it.
        // Otherwise userConsent 0 changes nothing, 1 grants, and any other value denies.
        getMetaData("AL_gdpr")?.let {
            AppLovinPrivacySettings.setHasUserConsent(it == "1", context)
        } ?: settings.userConsent.takeIf { it != 0 }?.let { gdpr ->
            AppLovinPrivacySettings.setHasUserConsent(gdpr == 1, context)
        }
        // With metadata "AL_ccpa", "0" allows sale and anything else sets do-not-sell. Otherwise
        // ccpaStatus 0 is skipped, 2 allows sale, and any other value, for example 1, sets
        // do-not-sell.
        getMetaData("AL_ccpa")?.let {
            AppLovinPrivacySettings.setDoNotSell(it != "0", context)
        } ?: settings.ccpaStatus.takeIf { it != 0 }?.let { ccpa ->
            AppLovinPrivacySettings.setDoNotSell(ccpa != 2, context)
        }
        // taggedAudience 0 is skipped, 1 marks the user as age-restricted, and any other value
        // clears that flag.
        settings.taggedAudience.takeIf { it != 0 }?.let { coppa ->
            AppLovinPrivacySettings.setIsAgeRestrictedUser(coppa == 1, context)
        }
        val config = AppLovinSdkSettings(context)
        config.isMuted = settings.mutedAdSounds
        if (settings.debugMode) {
            config.setVerboseLogging(true)
        }
        if (settings.testDeviceIDs.isNotEmpty()) {
            config.testDeviceAdvertisingIds = settings.testDeviceIDs.toList()
        }
        if (initAdUnitIds.isNotEmpty()) {
            config.setInitializationAdUnitIds(initAdUnitIds)
        }
        // Privacy flags are applied before the instance is created, so they are in place when the
        // SDK starts.
        sdk = AppLovinSdk.getInstance(getAppID(), config, context)
        // Either a MAX bidding unit or metadata "AL_max" equal to "1" selects the MAX mediation
        // provider.
        if (maxMediation || getMetaData("AL_max") == "1") {
            sdk.setMediationProvider("max")
        }
        if (getUserID().isNotEmpty()) {
            sdk.userIdentifier = getUserID()
        }
        // This adapter is the listener, so completion arrives in onSdkInitialized.
        sdk.initializeSdk(this)
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        when {
            // The "MAX" network and the medium-rectangle size have no banner agent here and throw
            // NotImplementedError. The banner zone defaults to an empty string.
            getNet() == "MAX" -> throw NotImplementedError()
            size == AdSize.MEDIUM_RECTANGLE -> throw NotImplementedError()
            else -> return AppLovinBannerAgent(info.value("banner_zoneID", ""), sdk)
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        when {
            getNet() == "MAX" -> throw NotImplementedError()
            else -> return AppLovinInterstitialAgent(
                info.value("inter_zoneID", "YOUR_INTER_ZONE_ID"), sdk)
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        when {
            getNet() == "MAX" -> throw NotImplementedError()
            else -> return AppLovinRewardedAgent(
                info.value("reward_zoneID", "YOUR_REWARD_ZONE_ID"), sdk)
        }
    }

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Bidding applies only to networks other than "AppLovin". Demo info, a missing remote key
        // or an empty unit ID all return null.
        if (getNet() == "AppLovin") return null
        if (info.isDemo()) return null
        val settingsKey = getRemoteField(type, size, true, false) ?: return null
        val config = info.readSettings()
        val unitId = config.optString(settingsKey)
        if (unitId.isEmpty()) return null
        // A cross-mediation unit from the base class is returned as is and leaves this adapter's
        // MAX state unchanged.
        getCrossMediation(settingsKey, config, type, info)?.let {
            return it
        }
        maxMediation = true
        initAdUnitIds.add(unitId)
        return AppLovinBiddingUnit(type, info, unitId, this)
    }

    override fun onSdkInitialized(config: AppLovinSdkConfiguration?) {
        // Success is reported whatever configuration arrives, including null.
        onInitialized(true, "")
    }

    override fun onDebugModeChanged(debug: Boolean) {
        sdk.settings.setVerboseLogging(debug)
    }

    override fun onMuteAdSoundsChanged(mute: Boolean) {
        sdk.settings.isMuted = mute
    }

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        // Communicator messages are only logged as warnings.
        warning(message.toString())
    }
}
