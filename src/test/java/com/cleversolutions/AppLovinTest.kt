/*
 * Robolectric tests of the AppLovin and MAX adapters, mostly through a manager built from settings
 * JSON: zone ads with their banner and no-fill failures, a MAX bid's price, a cross-mediated
 * provider winning on its listed eCPM, and how SDK init applies privacy flags, settings and
 * manifest metadata. The tests change the shared CAS settings, which reset puts back after each
 * one, and each direct SDK init uses a new key because the SDK keeps one instance per key.
 */
package com.cleversolutions

import android.os.Bundle
import com.applovin.sdk.AppLovinPrivacySettings as Privacy
import com.cleversolutions.adapters.AppLovinAdapter
import com.cleversolutions.adapters.MAXAdapter
import com.cleversolutions.adapters.applovin.AppLovinAdapter as AnyNet
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.BannerContainer
import com.cleversolutions.internal.mediation.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLovinTest {
    private val app = RuntimeEnvironment.getApplication()
    private val s = CAS.getSettings()

    /**
     * Runs after every test so privacy, debug and sound values set here do not carry into the next
     * test through the shared settings.
     */
    @After
    fun reset() = s.run {
        userConsent = 0; ccpaStatus = 0; taggedAudience = 0; testDeviceIDs = emptySet(); userID = ""
        debugMode = false; mutedAdSounds = false
    }

    /**
     * Replaces the app's manifest metadata with the given string pairs; the later inits read the
     * AL_ keys from it.
     */
    private fun metaData(vararg pairs: Pair<String, String>) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { pairs.forEach { putString(it.first, it.second) } }
    }

    /** A new adapter initialized on its own SDK key (the SDK keeps one instance per key). */
    private fun initSdk(key: String, adapter: AnyNet = AppLovinAdapter()) =
        adapter.apply { setAppID(key); initMain() }.sdk

    /**
     * Consent, do-not-sell and age-restricted flags, in that order, as the AppLovin SDK holds them
     * for the app.
     */
    private fun privacy() = listOf(Privacy.hasUserConsent(app), Privacy.isDoNotSell(app), Privacy.isAgeRestrictedUser(app))

    @Test
    fun appLovinZonesLoadAndShow() {
        val rec = Recorder(); val act = activity()
        val m = manager("""{"providers":[{"net":"AppLovin","settings":{"SDK_KEY":"key-1",
            "banner_zoneID":"b-1","inter_zoneID":"i-1","reward_zoneID":"r-1"}}],
            "banner":[0],"inter":[0],"reward":[0]}""", rec, act)
        m.loadInterstitial(); m.loadRewarded(); drain()
        m.showInterstitial(act, rec); drain()
        m.showRewarded(act, rec); drain()
        BannerContainer(act).apply { manager = m; adListener = rec; loadNextAd() }; drain()
        // No medium rectangle: its agent cannot be created (code 6).
        BannerContainer(act).apply { manager = m; size = AdSize.MEDIUM_RECTANGLE; adListener = rec; loadNextAd() }
        drain()
        manager("""{"providers":[{"net":"AppLovin","settings":{"inter_zoneID":"nofill-i"}}],"inter":[0]}""", rec, act)
            .loadInterstitial()
        drain()
        // Both managers and both banners report to rec, so one list checks the whole sequence;
        // each close is followed by a new load of the same type.
        assertEquals(listOf("loaded Interstitial", "loaded Rewarded",
            "shown AppLovin", "complete", "closed", "loaded Interstitial",
            "shown AppLovin", "complete", "closed", "loaded Rewarded", "loaded Banner", "shown AppLovin",
            "failed Banner 6 Initialization failed", "showFailed Initialization failed",
            "failed Interstitial 3 No Fill"), rec.events)
    }

    @Test
    fun maxBidLoadsAndShows() {
        val rec = Recorder(); val act = activity()
        val m = manager("""{"providers":[{"net":"MAX","settings":{"inter_rtb":"max-i"}}],"inter":[0]}""", rec, act)
        m.loadInterstitial(); drain()
        m.showInterstitial(act, rec); drain()
        assertEquals(listOf("loaded Interstitial", "shown MAX", "complete", "closed", "loaded Interstitial"), rec.events)
        assertEquals(1.8, rec.shown!!.cpm, 0.0001) // 90% of 0.002 x 1000
        assertEquals(1, rec.shown!!.priceAccuracy)
    }

    @Test
    fun demandSourceNamesThePriceAndTheShownNetwork() {
        val rec = Recorder(); val act = activity()
        // rEcpm follows provider positions, so Vungle at index 1 has 4.5 and the zone at index 2
        // has 3.0; the waterfall [0,2] leaves Vungle out, so it can take part only through its
        // bidding unit.
        val m = manager("""{"providers":[{"net":"MAX","settings":{"reward_rtb":"unpriced-r"}},
            {"net":"Vungle","settings":{"AppID":"v","reward_rtb":"x","reward_rtb_cross":"max"}},
            {"net":"AppLovin","settings":{"reward_zoneID":"r-1"}}],
            "reward":[0,2],"rEcpm":[0,4.5,3.0]}""", rec, act)
        m.loadRewarded(); drain()
        m.showRewarded(act, rec); drain()
        // Unpriced: Vungle's eCPM 4.5 outbids the zone's 3.0.
        assertEquals(listOf("loaded Rewarded", "shown Vungle", "complete", "closed", "loaded Rewarded"), rec.events)
        assertEquals(2, rec.shown!!.priceAccuracy)
        // A MAX unit's id goes to the SDK at init, a cross-mediated one's does not.
        val max = MAXAdapter()
        val unit = max.initBidding(2, MediationInfo("MAX", """{"inter_rtb":"u-1"}""", 1), null)!!
        // The result is not kept; this unit only checks that a cross-mediated id stays out of the
        // SDK's init ids.
        max.initBidding(4, MediationInfo("MAX", """{"reward_rtb":"u-2","reward_rtb_cross":"max"}""", 1), null)
        val sdk = initSdk("k-max", max)
        assertEquals(listOf("max", listOf("u-1")), listOf(sdk.mediationProvider, sdk.settings.initializationAdUnitIds))
        unit.bid(act, 0, s, "0"); drain() // the exchange's name maps to "AppLovin"
        assertEquals("AppLovin", unit.demandSource)
    }

    @Test
    fun initAppliesPrivacyAndSettingsAndLaterChanges() {
        manager("""{"providers":[]}""", Recorder())
        // 0 leaves each unset.
        Privacy.setHasUserConsent(true, app); Privacy.setDoNotSell(false, app); Privacy.setIsAgeRestrictedUser(true, app)
        initSdk("p-0")
        assertEquals(listOf(true, false, true), privacy())
        // Here userConsent 2, ccpaStatus 1 and taggedAudience 2 give consent false, do-not-sell
        // true and age-restricted false.
        s.userConsent = 2; s.ccpaStatus = 1; s.taggedAudience = 2
        initSdk("p-1")
        assertEquals(listOf(false, true, false), privacy())
        // Swapping to 1, 2 and 1 turns each flag the other way: consent true, do-not-sell false,
        // age-restricted true.
        s.userConsent = 1; s.ccpaStatus = 2; s.taggedAudience = 1
        s.mutedAdSounds = true; s.debugMode = true; s.testDeviceIDs = setOf("dev-1"); s.userID = "user-1"
        val sdk = initSdk("p-2")
        assertEquals(listOf(true, false, true), privacy())
        assertEquals(listOf(true, true, listOf("dev-1"), "user-1"), sdk.settings.run {
            listOf(isMuted, isVerboseLoggingEnabled, testDeviceAdvertisingIds, sdk.userIdentifier) })
        // Metadata wins over the settings.
        metaData("AL_gdpr" to "yes", "AL_ccpa" to "1")
        // Without AL_max no mediation provider is set; AL_gdpr "yes" yields consent false although
        // userConsent is 1, and AL_ccpa "1" gives do-not-sell true against ccpaStatus 2.
        assertNull(initSdk("p-3").mediationProvider)
        assertEquals(listOf(false, true, true), privacy())
        s.userConsent = 2; s.ccpaStatus = 1
        metaData("AL_gdpr" to "1", "AL_ccpa" to "0", "AL_max" to "1")
        // AL_max "1" names max as provider, and the metadata again beats the settings: consent
        // true and do-not-sell false against userConsent 2 and ccpaStatus 1.
        assertEquals("max", initSdk("p-4").mediationProvider)
        assertEquals(listOf(true, false, true), privacy())
        // Later changes reach the initialized adapter.
        val live = DebugFlags.getAdapter("AppLovin")!!.apply { initialize() }
        drain()
        // Checking false then true keeps a value left from earlier inits from passing the check by
        // chance.
        for (on in listOf(false, true)) {
            s.mutedAdSounds = on; s.debugMode = on
            assertEquals(listOf(on, on), (live as AnyNet).sdk.settings.run { listOf(isMuted, isVerboseLoggingEnabled) })
        }
    }
}
