/*
 * Keeps a decoded Bitmap for icon and promo caches next to the cached file, held only through a
 * weak reference that memory pressure can clear. getContent returns the held bitmap or decodes the
 * file from disk again. onLoadResult decodes downloaded bytes straight away. validate treats a
 * bitmap still in memory as ready even when the file check fails.
 */
package com.cleversolutions.ads.targetad

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.cleversolutions.basement.logException
import java.lang.ref.WeakReference

internal class CacheBitmapHandler : CacheDefaultHandler() {

    /**
     * Weak and transient: the bitmap is never stored with the cache and may turn null at any time,
     * so every reader calls get() and falls back to the file.
     */
    @Transient
    private var content: WeakReference<Any>? = null

    override fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any? {
        var result = content?.get()
        if (result == null) {
            getPathOrNull(target)?.let { path ->
                if (path.exists()) path.absolutePath.let { filename ->
                    try {
                        // A failed decode returns null rather than throwing; that case only logs
                        // and leaves content unchanged.
                        result = BitmapFactory.decodeFile(filename, BitmapFactory.Options())
                        if (result == null) logger.ownLog("${target.typeName} Bitmap load in memory failed $filename")
                        else {
                            logger.ownLog("${target.typeName} Bitmap load in memory successes $filename")
                            content = WeakReference(result)
                        }
                    } catch (e: Throwable) {
                        e.logException("TargetAds", "Create bitmap")
                    }
                }
            }
        }
        return result
    }

    override fun delete(target: CacheObject) {
        content = null
        super.delete(target)
    }

    override fun validate(target: CacheObject): String? {
        val message = super.validate(target)
        // Overrides the parent's verdict, including an "Invalid" or missing-file message, as long
        // as the bitmap is still reachable.
        if (content?.get() != null) {
            target.code = CacheObject.READY
            return null
        }
        return message
    }

    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        // Only READY results with bytes are decoded. super still runs in every case, so the parent
        // clears its loader.
        if (target.isReady && data != null) {
            try {
                BitmapFactory.decodeByteArray(data, 0, data.size)?.let { bitmap ->
                    content = WeakReference(bitmap)
                }
            } catch (e: Throwable) {
                e.logException("TargetAds", "Create bitmap")
            }
        }
        super.onLoadResult(target, data)
    }

}
