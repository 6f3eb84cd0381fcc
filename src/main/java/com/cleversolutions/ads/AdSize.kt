/*
 * Holds a banner size in dp. Each side is converted to pixels with the display metrics of the
 * given context, and the fraction is dropped.
 */
package com.cleversolutions.ads

import android.content.Context
import android.util.TypedValue

/**
 * Banner size in dp. Sizes are equal when width, height and the adaptive flag match.
 */
class AdSize(val width: Int, val height: Int, val isAdaptive: Boolean = false) {

    fun widthPixels(context: Context): Int = toPixels(context, width)

    fun heightPixels(context: Context): Int = toPixels(context, height)

    /**
     * For example, 50 dp at density 2.0 gives 100 px; toInt truncates rather than rounds.
     */
    private fun toPixels(context: Context, dp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
    ).toInt()

    override fun equals(other: Any?): Boolean =
        other is AdSize && other.width == width && other.height == height && other.isAdaptive == isAdaptive

    /**
     * Consistent with equals, and the low bit carries the adaptive flag. BANNER gives
     * (320*31+50)*2 = 19940.
     */
    override fun hashCode(): Int = (width * 31 + height) * 2 + if (isAdaptive) 1 else 0

    override fun toString(): String = "(${width}x$height)"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
        @JvmField
        val LEADERBOARD = AdSize(728, 90)
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
