/*
 * Draws a circle centred in the bounds, sized to the shorter side, in one of two modes picked at
 * construction. In solid mode the fill colour comes from a colour resource and is set once in
 * init. In gradient mode the paint gets a radial gradient shader that is rebuilt on every bounds
 * change, because the gradient's centre and radius depend on the size.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.graphics.toColorInt

class CircleGlowDrawable(context: Context, val isGradient: Boolean) :
    Drawable() {
    /**
     * The same paint is set up by init in solid mode and by onBoundsChange in gradient mode.
     */
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 预定义常量
    companion object {
        @JvmStatic
        private val COLOR_INDEX = R.color.bubble_fill
    }

    init {
        paint.run {
            val basePaint = this
            // The colour is always looked up, but it is applied only when the drawable is not a
            // gradient.
            val colorValue = context.resources.getColor(COLOR_INDEX, null)
            if (!isGradient) {
                basePaint.style = Paint.Style.FILL
                basePaint.color = colorValue
            }
        }
    }

    override fun draw(canvas: Canvas) {
        val bounds = getBounds()
        val bX = bounds.exactCenterX()
        val bY = bounds.exactCenterY()
        // Half the shorter side keeps the circle inside the bounds. For example, 200x100 bounds
        // give a radius of 50 at the centre (100, 50).
        val radius = Math.min(bounds.width(), bounds.height()) / 2f
        // Draw circle directly
        canvas.drawCircle(
            bX,
            bY,
            radius,
            paint
        )
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Deprecated("")
    override fun getOpacity(): Int = -3 // PixelFormat.TRANSLUCENT value

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Only gradient mode rebuilds the shader; solid mode keeps the colour set in init.
        if (isGradient) {
            // 动态设置径向渐变
            val colors = intArrayOf(
                "#33ADFF".toColorInt(),
                "#0A8DFF".toColorInt(),
                "#3D4AFF".toColorInt(),
                "#281BE0".toColorInt(),
                "#6531F5".toColorInt(),
                "#9D5CFF".toColorInt()
            )
            // There is one stop per colour, spread from the gradient centre (0) to its radius (1).
            // CLAMP holds the last colour beyond the radius.
            val positions = floatArrayOf(0f, 0.15f, 0.4f, 0.6f, 0.85f, 1f)
            // The gradient is centred on the top-right corner of the bounds (x = width, y = 0).
            val cx = bounds.width().toFloat()
            val cy = 0f
            // The longer side times about √2 is at least the bounds' diagonal, so the whole circle
            // lies inside the gradient. For example, 200x100 gives a radius of about 282.8, while
            // the diagonal is about 223.6.
            val radius = Math.max(bounds.width(), bounds.height()).toFloat() * 1.4142137f
            paint.shader = RadialGradient(
                cx,
                cy,
                radius,
                colors,
                positions,
                Shader.TileMode.CLAMP
            )
        }
    }
}
