/*
 * The fades are drawn after the children, so they lie over the list. The two flags only gate
 * drawing, and the layout never follows the list's scrolling itself.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout

/**
 * Holds a scrolling list and fades its top and bottom edges while the list can scroll that way
 * ([showTopFade], [showBottomFade]; the owner invalidates after changing them).
 */
class ScrollEdgeFadeLayout(context: Context) : FrameLayout(context) {
    var showTopFade = false
    var showBottomFade = false
    /**
     * 24 dp in pixels, for example 72 px at density 3.
     */
    private val fadeHeight = (24 * resources.displayMetrics.density).toInt()
    /**
     * Each fade runs from opaque white at its edge to transparent towards the middle.
     */
    private val topFade = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.WHITE, Color.TRANSPARENT))
    private val bottomFade = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.WHITE, Color.TRANSPARENT))

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (showTopFade) {
            topFade.setBounds(0, 0, width, fadeHeight)
            topFade.draw(canvas)
        }
        if (showBottomFade) {
            bottomFade.setBounds(0, height - fadeHeight, width, height)
            bottomFade.draw(canvas)
        }
    }
}
