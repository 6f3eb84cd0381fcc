/*
 * Stores cache content as files in one folder under the temporary cache path and downloads missing
 * content in the background. getPathOrNull maps a CacheObject to its file, validate compares the
 * object's code with what is on disk, and load picks a URL, blocks parallel and too frequent
 * requests, then posts a ContentCacheLoadable to the IO queue. The handler keeps the running
 * loader and the next allowed request time. onLoadResult clears the loader, so a new load starts
 * only after a result arrives or the loader reports done.
 */
package com.cleversolutions.ads.targetad

import android.annotation.SuppressLint
import android.os.SystemClock
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import java.io.File

internal open class CacheDefaultHandler : CacheHandler {

    companion object {
        private const val cacheFolder = "/targetadcache/"
        private const val imageFormat = ".jpg"
        private const val videoFormat = ".mp4"
        private const val ftpRoot = "https://content.example/AdData/HomeVideoAd/"
    }

    //region Storage Actions
    override fun getPathOrNull(target: CacheObject): File? {
        // Cache types: 1 Icon, 2 Promo, 4 Video
        val format = when (target.type) {
            // The file name is alias plus suffix plus this extension; for example, alias "game"
            // with suffix "+0" and type 2 gives "game.texture".
            1 -> ".icon"
            2 -> ".texture"
            4 -> videoFormat
            else -> return null
        }
        val app = target.app
        if (app != null) {
            try {
                val folder = File(TargetAdManager.temporaryCachePath, cacheFolder)
                folder.mkdirs()
                // A "+0" suffix is left out of the file name, while load appends the raw suffix to
                // the default URL.
                val suffix = if (app.suffix == "+0") "" else app.suffix
                return File(folder, app.alias + suffix + format)
            } catch (e: SecurityException) {
                Debug.logError("TargetAds", "Get path" + e.localizedMessage)
            } catch (e: Throwable) {
                e.logException("TargetAds")
            }
        }
        // Reached when the app is missing or the folder or file cannot be made, so the object
        // turns INVALID and later validate calls stop early with "Invalid".
        target.code = CacheObject.INVALID
        return null
    }

    override fun validate(target: CacheObject): String? {
        if (target.code == CacheObject.INVALID) return target.typeName + " Invalid"
        // While a download runs, the file may be partial or absent, so no verdict is given.
        if (isLoading()) return null
        val path = getPathOrNull(target)
        if (path != null && path.exists()) {
            target.code = CacheObject.READY
        } else if (target.isReady) {
            // A READY code without a file is demoted to INVALID; any other code without a file is
            // left as it is.
            Debug.log("TargetAds", "validContent: ${target.typeName} set Ready but file not found $path")
            target.code = CacheObject.INVALID
            return target.typeName + " Cache file not found"
        }
        return null
    }

    override fun delete(target: CacheObject) {
        try {
            target.getPathOrNull()?.let { path ->
                if (path.exists()) {
                    TargetAdManager.log("delete cache ${target.typeName} content: $path")
                    path.delete()
                    // The code changes only when a file really existed, so deleting an object that
                    // has no file keeps its code.
                    target.code = CacheObject.NOT_LOADED
                }
            }
        } catch (e: Throwable) {
            e.logException("delete cached ${target.typeName}")
        }
    }

    override fun getContent(target: CacheObject, logger: TargetAdLogReceiver): Any? = null
    //endregion

    //region Load Cache data
    @Transient
    private var loader: ContentCacheLoadable? = null
    @Transient
    private var validLoadTime = 0L

    /**
     * Loading means a loader exists and has not reported done; a done loader that never delivered
     * a result still lets a new load start.
     */
    private fun isLoading() = loader.let { it != null && !it.isDone }

    @SuppressLint("MissingPermission")
    override fun load(target: CacheObject, logger: TargetAdLogReceiver) {
        val path = target.getPathOrNull()
        if (path == null) {
            target.onLoadResult(CacheObject.INVALID, "Cache path is NULL", null)
        } else if (!CallHandler.isNetworkConnected() && !isLoading()) {
            // Without network a NETWORK_ERROR is reported, unless a download is already running,
            // which the next branch just waits for.
            target.onLoadResult(CacheObject.NETWORK_ERROR, "No net", null)
        } else if (isLoading()) {
            logger.ownLog("Cache still loading and wait are done.")
        } else {
            val now = SystemClock.uptimeMillis()
            // Example: a load at uptime 1000 ms sets validLoadTime to 21000, so any other load
            // before then gets EARLY_REQUEST.
            if (validLoadTime > now) {
                target.onLoadResult(CacheObject.EARLY_REQUEST, "Request cannot be so often. Please wait.", null)
            } else if (target.app != null) {
                validLoadTime = now + 20000
                val cacheApp = target.app!!
                // A kit URL is used when present. An empty value or "default" falls back to the
                // fixed root plus alias and suffix, which exists only for promo (jpg) and video
                // (mp4). Other types end as INVALID and return without a download.
                val url: String = cacheApp.kit?.getContent(target.type).let { url: String? ->
                    if (url.isNullOrEmpty() || url == "default") ftpRoot + cacheApp.alias + cacheApp.suffix + when (target.type) {
                        2 -> imageFormat
                        4 -> videoFormat
                        else -> {
                            target.onLoadResult(CacheObject.INVALID, "Not supported cache ${target.typeName}", null)
                            return
                        }
                    } else url
                }
                try {
                    val request = ContentCacheLoadable(if (url.startsWith("http")) url else "https://$url", path, target, logger)
                    loader = request
                    // The loader is stored before posting, so isLoading is already true for a call
                    // that arrives before the IO task runs.
                    CallHandler.postIO(0L, request)
                } catch (e: Throwable) {
                    e.logException("TargetAds")
                    target.onLoadResult(CacheObject.INVALID, e.localizedMessage, null)
                    loader = null
                }
            } else {
                target.onLoadResult(CacheObject.INVALID, "Cache App is NULL", null)
            }
        }
    }
    //endregion

    override fun onLoadResult(target: CacheObject, data: ByteArray?) {
        // Clearing here reopens load; subclasses call super after their own handling.
        loader = null
    }

}
