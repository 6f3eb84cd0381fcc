/*
 * Calls onRequestTimeout on a MediationUnit one sixth of TimeoutConfig.timeout after scheduling,
 * unless cancel runs first. The unit is held only through a weak reference.
 */
package com.cleversolutions.internal.mediation

import android.os.Handler
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.TimeoutConfig
import java.lang.ref.WeakReference

internal class TimeoutJob : CASJob {

    private var unitRef: WeakReference<MediationUnit>? = null

    override var thread: Handler? = null

    override fun cancel() {
        unitRef = null
        thread?.removeCallbacks(this)
        thread = null
    }

    override fun isActive(): Boolean = unitRef?.get() != null

    override fun run() {
        unitRef?.get()?.onRequestTimeout()
    }

    /**
     * beginRequest runs before the unit is tracked and the job is posted, and a new schedule
     * replaces the tracked unit.
     */
    fun schedule(unit: MediationUnit) {
        unit.beginRequest()
        unitRef = WeakReference(unit)
        CASHandler.postJob(TimeoutConfig.timeout / 6, this)
    }

    fun isTracking(unit: MediationUnit): Boolean = unitRef?.get() == unit
}
