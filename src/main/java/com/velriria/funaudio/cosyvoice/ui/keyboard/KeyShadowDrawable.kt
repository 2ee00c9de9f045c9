/*
 * Paints a translucent rounded rectangle as a shadow inside the padded area of a view's frame. The
 * rectangle is inset sideways by shadowOffset and pushed down by the reserved vertical room minus
 * the spread. The Drawable calls for alpha and colour filter go straight to the paint.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

/**
 * The delete action capsule's shadow, painted in the padding its frame reserves: the capsule's
 * rounded shape moved down into the room below it, in a translucent dark tone.
 */
internal class KeyShadowDrawable(
    popup: DeleteKeyActionPopup,
    private val view: View,
    private val shadowOffset: Int,
    private val shadowSpread: Int,
    private val reservedVertical: Int
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33000000 }
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val b = bounds
        val drop = (reservedVertical - shadowSpread).toFloat()
        // Traced example: bounds top 0 and bottom 100, spread 4, reserved 10, offset 6. The drop
        // is 6, so the rectangle spans from top 0 + 4 + 6 = 10 to bottom 100 - 10 + 6 = 96, inset
        // 6 on each side.
        rect.set(
            (b.left + shadowOffset).toFloat(), b.top + shadowSpread + drop,
            (b.right - shadowOffset).toFloat(), b.bottom - reservedVertical + drop
        )
        // The corners are 12 dp, scaled by the view's density at each draw.
        val radius = 12 * view.resources.displayMetrics.density
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because the paint's colour has partial alpha.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
