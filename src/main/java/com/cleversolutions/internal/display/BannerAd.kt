/*
 * Places a MediationBannerAgent's view into a BannerContainer and manages it there. attach moves
 * the view in, makes it visible, resumes the agent and fires onShown; hide pauses the agent,
 * removes the view and can fire onClosed; destroy detaches listeners and disposes the ad.
 * Construction records a TryShow analytics event at once. Each step catches its own exceptions and
 * reports them through agent.warning instead of throwing to the caller.
 */
package com.cleversolutions.internal.display

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.BannerContainer
import com.cleversolutions.internal.mediation.BidController
import com.cleversolutions.internal.mediation.LoadListener

@Suppress("unused")
internal class BannerAd : BaseAd {
    val agent: MediationBannerAgent

    constructor(
        agent: MediationBannerAgent,
        controller: BidController,
        callback: AdCallback?
    ) : super(controller, callback) {
        this.agent = agent
        trackTryShow(agent)
    }

    fun setLoadListener(loadListener: LoadListener?) {
        agent.loadListener = loadListener
    }

    @MainThread
    fun destroy() {
        // The callback is cleared first so no later sendCallback reaches the app.
        callback = null
        destroyed = true
        agent.loadListener = null
        agent.contentListener = null
        try {
            agent.disposeAd()
        } catch (e: Throwable) {
            agent.warning("Exception on destroy: $e")
        }
    }

    fun isRefreshPaused(): Boolean {
        return agent.refreshPaused.get()
    }

    fun isRefreshable(): Boolean {
        return agent.refreshable
    }

    fun isOverpriced(): Boolean {
        return agent.isOverpriced()
    }

    @MainThread
    fun hide(container: BannerContainer, notifyClosed: Boolean) {
        val view = agent.view ?: return
        // A GONE view is treated as already hidden, so repeated hide calls do nothing and onClosed
        // is not sent twice.
        if (view.visibility == View.GONE) return

        try {
            agent.log("Hidden agent", true)
            agent.pause()
        } catch (e: Throwable) {
            agent.warning("Exception on pause: $e")
        }
        try {
            view.visibility = View.GONE
            container.removeView(view)
        } catch (e: Throwable) {
            agent.warning("Remove ad from container: $e")
        }
        if (notifyClosed) try {
            callback?.onClosed()
        } catch (e: Throwable) {
            agent.warning("On banner closed: $e")
        }
    }

    @MainThread
    fun attach(container: BannerContainer): Boolean {
        try {
            val view = agent.view
            if (view == null) {
                agent.warning("Attached banner view are nil")
                return false
            }
            // A size mismatch refuses the attach without asking the container for another ad.
            if (container.size != agent.size) {
                agent.warning("Size not match with required: " + container.size)
                return false
            }

            val parent = view.parent
            if (parent != null) {
                // A view already in this container returns true without being re-added, resumed or
                // reported as shown again.
                if (parent == container) return true
                try {
                    (parent as ViewGroup).removeView(view)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catch Remove banner from parent:" + e.javaClass.name, e)
                }
            }

            // The view was detached from any other parent above, since addView throws for a view
            // that still has a parent.
            container.addView(view)
            view.visibility = View.VISIBLE
            agent.resume()
            notifyShown(agent)
            return true
        } catch (e: Throwable) {
            agent.warning("Attach banner view: $e")
            // On any unexpected failure, the container is asked to load the next ad.
            container.loadNextAd()
            return false
        }
    }

    fun log(message: String) {
        agent.log(message, false)
    }
}
