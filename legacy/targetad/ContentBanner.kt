/*
 * Drives one banner ad request. It asks TargetAdManager for an app with cached content, loads that
 * app's icon and then its promo image as an observer of those caches, and passes the result or a
 * failure code to the banner adapter. A failed step schedules another attempt on the next frame
 * through invoke, which searches again with either the "any" kit or the current app's kit.
 * firstSelect remembers the first app chosen since request, so the chain ends in failure once the
 * search returns that app again. Show and click callbacks log analytics, and show completion
 * releases the cache.
 */
package com.cleversolutions.ads.targetad

import android.graphics.Bitmap
import android.text.Html
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.mediation.TargetAdProvider
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException

class ContentBanner(private val adapter: TargetAdProvider.Banner, private val model: String) : ContentObserver, () -> Unit {
    var cachedApp: AdApp? = null
    private var firstSelect: AdApp? = null
    /**
     * True when the request kit alias is "any"; such shows add no banner hit, and retries go
     * through TargetAdKit.any.
     */
    private var findAnyValid = false

    fun request(kit: TargetAdKit) {
        // Resetting to null lets the first app found become loadable again for a new request.
        firstSelect = null
        requestAgain(kit)
    }

    private fun requestAgain(kit: TargetAdKit) {
        findAnyValid = kit.alias == "any"
        val (selection, message) = TargetAdManager.findCache(kit, AdType.Banner, 3, adapter)
        val previousCache = cachedApp
        if (selection != null) {
            cachedApp = selection
            // A "plug" kit needs no images: the decoded title alone is reported as loaded.
            if (kit.suffix == "plug") {
                adapter.onAdLoaded(Html.fromHtml(kit.title).toString(), null, null)
                return
            }
            // Switching apps releases the previous one, so its unused cache can be removed.
            if (previousCache != null && selection != previousCache) {
                previousCache.freeObserver(this)
                TargetAdManager.contentData?.removeNotUsedCache()
            }
            // Example: if the searches return apps A, B and then A, the banner loads A, then B,
            // then stops, since A equals firstSelect.
            if (selection != firstSelect) {
                if (firstSelect == null) firstSelect = selection
                try {
                    selection.load(1, this)
                    return
                } catch (e: Throwable) {
                    // A throwing load releases the observer and falls through to the failure
                    // report.
                    selection.freeObserver(1, this)
                    e.logException("TargetAds")
                }
            }
        }
        // Error
        adapter.onAdFailedToLoad(3, message)
    }

    private fun requestNextFrame() {
        // A zero-delay post means that, after a failed state change, requestAgain runs only once
        // the current callback has returned.
        CallHandler.post(0L, this)
    }

    override fun invoke() {
        ownLog("Banner content request next. Is Any $findAnyValid")
        if (findAnyValid) requestAgain(TargetAdKit.any)
        else {
            // The early return leaves the failure below only for the case where no app or kit
            // remains.
            cachedApp?.kit?.let { kit -> return requestAgain(kit) }
            cachedApp?.freeObserver(this)
            adapter.onAdFailedToLoad(3, "")
        }
    }

    fun onClickAd() {
        cachedApp?.let { app ->
            TargetAdManager.analyticsLog(model, "Banner", "Click", app.identifier)
        } ?: adapter.warning("Click received but cache app is NULL.")
    }

    fun onFirstShown() {
        cachedApp?.let { app ->
            TargetAdManager.analyticsLog(model, "Banner", "Shown", app.identifier)
        } ?: adapter.warning("First Show received but cache app is NULL.")
    }

    fun onShownDone() {
        cachedApp?.let { app ->
            if (!findAnyValid) app.hitsBanner++
            TargetAdManager.contentData?.let {
                // The release and save happen only when content data exists; the hit count is
                // raised either way.
                app.freeObserver(this)
                it.removeNotUsedCache()
                it.saveOnDisk()
            }
        } ?: adapter.warning("Show Done received but cache app is NULL.")
    }

    override fun onStateChanged(cache: CacheObject, message: String?) {
        cachedApp?.let { app ->
            val name = app.kit?.title ?: let {
                // Without a title nothing can be shown, so the change is ignored after a warning.
                adapter.warning("Cache state change received but cache app Title is NULL.")
                return
            }
            when {
                // Network and not-loaded states end the request instead of trying another app.
                cache.code == CacheObject.NETWORK_ERROR -> {
                    app.freeObserver(this)
                    adapter.onAdFailedToLoad(2, cache.typeName + " " + message)
                }
                cache.code == CacheObject.NOT_LOADED -> {
                    app.freeObserver(this)
                    adapter.onAdFailedToLoad(4, cache.typeName + " " + message)
                }
                cache.type == 1 -> {
                    // An icon that reaches READY starts the promo load with this observer; any
                    // other icon code reaching here tries the next app.
                    if (cache.isReady) app.load(2, this)
                    else {
                        ownLog("Banner Icon load failed: " + app.alias + " " + message)
                        requestNextFrame()
                    }
                }
                cache.type == 2 -> {
                    val iconCache = app.select(1)
                    // The icon must be READY and decodable; the promo is optional and is passed as
                    // null when missing.
                    if (iconCache.isReady) {
                        val icon = iconCache.getContent(adapter) as? Bitmap
                        if (icon != null) {
                            val promo: Bitmap? = if (cache.isReady) cache.getContent(adapter) as? Bitmap
                            else {
                                ownLog("Banner Promo loaded code: ${cache.code} alias ${cachedApp?.alias} $message")
                                null
                            }
                            promo ?: ownLog("Banner Promo load failed at path: ${cache.getPathOrNull()}")
                            try {
                                adapter.onAdLoaded(Html.fromHtml(name).toString(), icon, promo)
                                // Returning skips requestNextFrame; an exception from the adapter
                                // falls through to trying another app.
                                return
                            } catch (e: Throwable) {
                                e.logException("TargetAds")
                            }
                        } else {
                            ownLog("Banner Icon load failed at path: ${iconCache.getPathOrNull()}")
                        }
                    } else {
                        ownLog("Banner Icon cache not found or not Ready for: ${app.alias}")
                    }
                    requestNextFrame()
                }
            }
        } ?: adapter.warning("Cache state change received but cache app is NULL.")
    }

    override fun ownLog(message: String) = adapter.ownLog(message)

    fun dispose() {
        cachedApp?.freeObserver(this)
    }

}
