/*
 * Wraps a Unity BannerView as a mediation banner. requestAd either reports an already ready ad at
 * once or schedules onRequestMainThread, which creates or reuses the view and starts its load. The
 * SDK's listener callbacks map onto the base class's loaded, failed and clicked events. The view
 * field is the one shared state: a failed load and disposeAd both hand it to destroyMainThread,
 * whose override destroys it when it is a BannerView, then clear it so the next request builds a
 * fresh view.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.ClientProperties
import com.unity3d.services.core.properties.SdkProperties

class UnityBannerAgent(private val placement: String)
    : MediationBannerAgent(), BannerView.IListener {

    override var view: BannerView? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun getVersionInfo(): String = SdkProperties.getVersionName()

    override fun onBannerClick(view: BannerView?) {
        onAdClicked()
    }

    override fun onBannerLeftApplication(view: BannerView?) {
    }

    override fun onBannerFailedToLoad(view: BannerView?, error: BannerErrorInfo?) {
        // The view is dropped before the failure is reported, so a retry creates a new one.
        destroyMainThread(this.view)
        this.view = null
        if (error == null) {
            onAdFailedToLoad("Unknown error")
            return
        }
        when (error.errorCode) {
            BannerErrorCode.NO_FILL -> onAdFailedToLoad("No Fill")
            else -> onAdFailedToLoad(error.errorCode.name + ": " + error.errorMessage, 120f)
        }
    }

    override fun onBannerLoaded(view: BannerView?) {
        onAdLoaded()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is BannerView) {
            target.destroy()
        }
    }

    override fun onRequestMainThread() {
        var view = view
        if (view == null) {
            // The view takes the base class's size when it is built and is reused after that, so a
            // new size applies only once the field has been cleared.
            view = BannerView(findActivity(), placement, UnityBannerSize(size.width, size.height))
            this.view = view
        }
        view.listener = this
        view.load()
    }

    override fun requestAd() {
        if (isAdReady()) {
            onAdLoaded()
        } else {
            requestMainThread()
            super.requestAd()
        }
    }

    override fun resume() {
        ClientProperties.setActivity(findActivity())
        super.resume()
    }

}
