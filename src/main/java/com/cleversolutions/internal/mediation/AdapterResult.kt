/*
 * Turns a network name into a MediationAdapter and two flags that record why that failed. create
 * first uses reflection to look for the network SDK's full-screen activity class, then builds the
 * matching adapter class by reflection. Each outcome of these two steps maps to one fixed mix of
 * isAdapterMissing, isLoadFailed and adapter.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.mediation.MediationAdapter
import java.util.Locale

/**
 * Instances come only from Factory.create, and adapter is non-null only when both flags are false.
 */
internal class AdapterResult private constructor(
    val isAdapterMissing: Boolean,
    val isLoadFailed: Boolean,
    val adapter: MediationAdapter?
) {
    companion object Factory {

        /**
         * An empty name returns at once with both flags set.
         */
        fun create(net: String): AdapterResult {
            if (net.isEmpty()) return AdapterResult(
                isAdapterMissing = true,
                isLoadFailed = true,
                adapter = null
            )
            var activityAvailable: Boolean? = null
            try {
                // checkActivityAvailable returns null for a name outside its table, so "Foo"
                // yields missing and failed. A known name whose activity class is absent yields
                // failed but not missing. Only true goes on to instantiation.
                activityAvailable = checkActivityAvailable(net)
                if (activityAvailable != true) return AdapterResult(
                    isAdapterMissing = activityAvailable == null,
                    isLoadFailed = true,
                    adapter = null
                )
            } catch (err: NoClassDefFoundError) {
                return AdapterResult(
                    isAdapterMissing = true,
                    isLoadFailed = true,
                    adapter = null
                )
            } catch (err: ClassNotFoundException) {
                return AdapterResult(true, isLoadFailed = false, null)
            } catch (err: Throwable) {
                if (DebugFlags.isEnabled()) Log.d("CAS", "Create [$net]: $err")
                return AdapterResult(
                    isAdapterMissing = true,
                    isLoadFailed = false,
                    adapter = null
                )
            }
            try {
                val adapter = instantiateAdapter(net)
                return AdapterResult(
                    isAdapterMissing = false,
                    isLoadFailed = false,
                    adapter = adapter
                )
            } catch (err: NoClassDefFoundError) {
                // The activity was found but the adapter class could not be linked, so this counts
                // as a load failure and not as a missing adapter.
                return AdapterResult(
                    isAdapterMissing = false,
                    isLoadFailed = true,
                    adapter = null
                )
            } catch (err: ClassNotFoundException) {
                // No adapter class exists with the built name, so the adapter is marked missing
                // without a load failure.
                return AdapterResult(true, isLoadFailed = false, null)
            } catch (err: Throwable) {
                if (DebugFlags.isEnabled()) Log.d("CAS", "Create [$net]: $err")
                // Any other failure, such as a constructor exception, leaves both flags false with
                // a null adapter. That is the same result as a class that is not a
                // MediationAdapter.
                return AdapterResult(
                    isAdapterMissing = false,
                    isLoadFailed = false,
                    adapter = null
                )
            }
        }

        /**
         * Capitalizes the first letter of the name, so "myTarget" loads
         * com.cleversolutions.adapters.MyTargetAdapter. A no-argument constructor is needed, and
         * an instance of another type becomes null through the safe cast.
         */
        private fun instantiateAdapter(name: String): MediationAdapter? {
            val adapterClass = Class.forName(
                "com.cleversolutions.adapters.${name.capitalize(Locale.ENGLISH)}Adapter"
            )
            val instance = adapterClass.newInstance()
            return instance as? MediationAdapter

        }

        /**
         * Maps each supported network to one activity class of its SDK, and "AppLovin" and "MAX"
         * share one class. Any lookup failure is caught here and returned as false.
         */
        private fun checkActivityAvailable(network: String): Boolean? {
            try {
                val adActivity = when (network) {
                    "AdColony" -> "com.adcolony.sdk.AdColonyInterstitialActivity"
                    "AdMob" -> "com.google.android.gms.ads.AdActivity"
                    "AppLovin" -> "com.applovin.adview.AppLovinFullscreenActivity"
                    "IronSource" -> "com.ironsource.sdk.controller.InterstitialActivity"
                    "Mintegral" -> "com.mbridge.msdk.activity.MBCommonActivity"
                    "PSVTarget" -> "com.cleversolutions.targetad.views.InterstitialAdActivity"
                    "Unity" -> "com.unity3d.services.ads.adunit.AdUnitActivity"
                    "FairBid" -> "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
                    "MAX" -> "com.applovin.adview.AppLovinFullscreenActivity"
                    "Tapjoy" -> "com.tapjoy.TJAdUnitActivity"
                    "Kidoz" -> "com.kidoz.sdk.api.ui_views.interstitial.KidozAdActivity"
                    "InMobi" -> "com.inmobi.ads.rendering.InMobiAdActivity"
                    "Pangle" -> "com.bytedance.sdk.openadsdk.activity.TTLandingPageActivity"
                    "Yandex" -> "com.yandex.mobile.ads.common.AdActivity"
                    "SuperAwesome" -> "tv.superawesome.sdk.publisher.SAInterstitialAd"
                    "Facebook" -> "com.facebook.ads.AudienceNetworkActivity"
                    "myTarget" -> "com.my.target.common.MyTargetActivity"
                    "Vungle" -> "com.vungle.warren.ui.VungleActivity"
                    else -> return null
                }
                Class.forName(adActivity)
                return true
            } catch (err: Throwable) {
                return false
            }
        }
    }
}
