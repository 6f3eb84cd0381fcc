/*
 * Holds the state of one cached asset of an ad app, identified by a numeric type, and routes every
 * storage action to a handler chosen by that type. load registers an observer and schedules the
 * handler's download only in the NOT_LOADED or NETWORK_ERROR states; otherwise it tells the
 * observer the current state at once. Handlers report back through onLoadResult, which sets the
 * code, lets the handler react, notifies all observers and saves the content data.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import java.io.File

internal class CacheObject {
    companion object {
        const val INVALID = -1
        const val NOT_LOADED = 0
        const val READY = 1
        const val NETWORK_ERROR = 2
        const val EARLY_REQUEST = 5
        const val INSTALLED = -2
    }

    var type = 0
    @Transient
    var app: AdApp? = null
        internal set
    var code = NOT_LOADED
    @Transient
    internal val observers = Event<ContentObserver>()
    @Transient
    private var handlerField: CacheHandler? = null
    /**
     * Created on first use and then kept, so type must be set before the first call; a later
     * change of type keeps the earlier handler.
     */
    private val handler: CacheHandler get() = handlerField ?: let {
        val result = when (type) {
            1, 2 -> CacheBitmapHandler()
            8 -> CachePlayableHandler()
            else -> CacheDefaultHandler()
        }
        handlerField = result
        result
    }

    val typeName: String
        get() = when (type) {
            1 -> "Icon"
            2 -> "Promo"
            4 -> "Video"
            8 -> "Playable"
            else -> type.toString()
        }

    val isReady get() = code == READY

    fun getContent(logger: TargetAdLogReceiver): Any? = handler.getContent(this, logger)

    fun getPathOrNull(): File? = handler.getPathOrNull(this)

    fun validate(): String? = handler.validate(this)

    fun delete() = handler.delete(this)

    //region Load cache with callback
    fun load(observer: ContentObserver) {
        observers.add(observer)
        // Example: with code INVALID or READY, loading is skipped and onStateChanged is called at
        // once with a null message.
        if (code == NOT_LOADED || code == NETWORK_ERROR) {
            // The handler runs after a 300 ms delay on the CallHandler queue, not within the
            // caller's stack.
            CallHandler.post(300L) {
                observer.ownLog("Begin load cache ${typeName} with state $code")
                handler.load(this, observer)
            }
        } else {
            observer.ownLog("No need to load Cache ${typeName} with state $code")
            observer.onStateChanged(this, null)
        }
    }

    internal fun onLoadResult(result: Int, message: String?, data: ByteArray?) {
        // The code is set before the handler and the observers run, so they read the new state;
        // for example, CacheBitmapHandler decodes bytes only when it is READY.
        code = result
        try {
            handler.onLoadResult(this, data)
        } catch (e: Throwable) {
            e.logException("TargetAds", "handler result load")
        }
        TargetAdManager.log("Result load cache ${typeName} with state $code for ${observers.count()} observers: $message")
        var next = observers.root
        while (next != null) {
            val node = next
            // The next node is read before the callback runs, and a throwing observer is logged
            // without stopping the others.
            next = node.next
            try {
                node.value.onStateChanged(this, message)
            } catch (e: Throwable) {
                e.logException("SafeEvent")
            }
        }
        TargetAdManager.contentData?.saveOnDisk()
    }
    //endregion

    override fun toString() = "$typeName:$code"
}
