package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.cleversolutions.internal.AppContext

/**
 * The SDK's threads: one worker thread for mediation work and the main thread for views and SDK
 * calls.
 */
object CASHandler {
    private var workerThread: HandlerThread? = null
    private var workerHandler: Handler? = null

    /**
     * The worker's handler. A worker whose thread has ended is started again.
     */
    @JvmStatic
    val worker: Handler
        @Synchronized get() {
            val handler = workerHandler
            if (handler != null && workerThread?.isAlive == true) return handler
            val thread = HandlerThread("CASHandler")
            thread.start()
            workerThread = thread
            return Handler(thread.looper).also { workerHandler = it }
        }

    @JvmStatic
    fun post(task: Runnable) {
        worker.post(task)
    }

    @JvmStatic
    fun main(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run()
        else Handler(Looper.getMainLooper()).post(task)
    }

    /**
     * True on the worker thread. Elsewhere the task is posted to the worker and false is returned.
     */
    @JvmStatic
    fun validateOrPost(task: Runnable): Boolean {
        val handler = worker
        if (Looper.myLooper() == handler.looper) return true
        handler.post(task)
        return false
    }

    @JvmStatic
    fun postJob(delayMillis: Long, job: CASJob) {
        val handler = worker
        job.thread = handler
        handler.postDelayed(job, delayMillis)
    }

    @JvmStatic
    fun isNetworkConnected(): Boolean {
        val manager = AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return true
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
