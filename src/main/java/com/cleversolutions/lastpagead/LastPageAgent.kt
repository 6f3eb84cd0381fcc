/*
 * Wraps the app's own ad content as a ready banner agent whose view is a TextView of the headline.
 */
package com.cleversolutions.lastpagead

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.mediation.AgentLogger

/**
 * Shows the app's own ad in a banner view: its headline, which opens its link when clicked.
 */
internal class LastPageAgent(
    context: Context,
    private val content: LastPageAdContent,
    logger: AgentLogger,
    size: AdSize
) : MediationBannerAgent(true) {

    override val view: TextView = TextView(context).apply {
        text = content.headline
        setOnClickListener { openLink() }
    }

    init {
        setSize(size)
        initManager(AdType.Banner, logger, 0.0, MediationInfo("LastPage", "", 0))
        // Marked successful at once, with no request made, since the content is already at hand.
        onRequestSuccess()
    }

    override fun getVersionInfo(): String = ""

    private fun openLink() {
        // The click is reported before the link is tried, so it counts even when opening fails.
        onAdClicked()
        // FLAG_ACTIVITY_NEW_TASK lets the view's context start the activity even when that context
        // is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            view.context.startActivity(intent)
        } catch (e: Throwable) {
            warning("Open link failed: $e")
        }
    }
}
