/*
 * Draws one vertical dashed line through the horizontal centre of its bounds, from top edge to
 * bottom edge, with a dash pattern fixed at construction; alpha and colour filter go straight to
 * the paint.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class DashedLineDrawable(strokeWidth: Float, dashOn: Float, dashOff: Float, color: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidth
        this.color = color
        pathEffect = DashPathEffect(floatArrayOf(dashOn, dashOff), 0f)
    }
    private val path = Path()

    override fun draw(canvas: Canvas) {
        // Resetting keeps segments from earlier draws out of the path when the bounds change.
        path.reset()
        val x = bounds.exactCenterX()
        path.moveTo(x, bounds.top.toFloat())
        path.lineTo(x, bounds.bottom.toFloat())
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        paint.colorFilter = cf
    }

    /**
     * Reported as translucent because the gaps between dashes stay transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
