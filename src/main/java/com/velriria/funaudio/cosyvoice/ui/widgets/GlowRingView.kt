/*
 * Draws 92 dots projected from a sphere, then a top fade, a bottom fade and a masked diagonal
 * vignette over them. updateShaders builds every shader from the current size and scale and sets
 * isReady. It runs on each size change, and onDraw draws nothing until it has succeeded once. All
 * positions are fixed design coordinates multiplied by scale, so a new scale reaches the shaders
 * only through another updateShaders call.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.R
import app.dispatch.ActionDispatcher

class GlowRingView(context: Context) : View(context) {

    private val vignettePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val topGlowPaint = Paint()
    private val bottomGlowPaint = Paint()
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.efficient_action_icon_normal)
    }
    var isReady = false
    private val dotColor: Int
    var scale = 1.0f
    /**
     * Passed with each dot index to KeyViewUtils.projectSpherePoint; built from 11 and a 3x3
     * identity matrix in row order.
     */
    val particleField = ActionDispatcher(11, floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f))

    init {
        val appContext = context
        dotColor = ContextCompat.getColor(appContext, R.color.efficient_action_icon_normal)
        isClickable = false
        isFocusable = false
    }

    fun updateShaders() {
        val w = width
        val h = height
        // A zero size or a non-positive scale leaves isReady as it was, so the view stays blank
        // until a later call succeeds.
        if (w <= 0 || h <= 0 || scale <= 0f) return
        isReady = true
        val cx = 240f * scale
        val cy = 240f * scale
        val half = 200f * scale
        val band = LinearGradient(
            cx - half, cy - half, cx + half, cy + half,
            -15448090,
            -3580673,
            Shader.TileMode.CLAMP
        )
        val radial = RadialGradient(
            cx, cy, half,
            intArrayOf(-1, 0x66FFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        // DST_IN keeps the band's colors but takes alpha from the radial gradient: opaque at the
        // center, 0x66 at half the radius and clear at the edge. Alpha 77 then dims the whole
        // layer.
        vignettePaint.shader = ComposeShader(band, radial, PorterDuff.Mode.DST_IN)
        vignettePaint.alpha = 77
        
        val center = ContextCompat.getColor(context, R.color.efficient_action_selected_glow)
        // Clearing the top byte keeps the RGB but makes the color fully transparent, so each fade
        // loses opacity without shifting hue.
        val faded = center and 0xFFFFFF

        topGlowPaint.shader = LinearGradient(
            0f, 0f, 0f, 160f * scale,
            center, faded, Shader.TileMode.CLAMP
        )
        val bTop = 320f * scale
        // With scale 1 the band is clear from y 320 to about 347, ramps to the full color at 400
        // and stays full down to 480.
        bottomGlowPaint.shader = LinearGradient(
            0f, bTop, 0f, bTop + 160f * scale,
            intArrayOf(faded, faded, center, center),
            floatArrayOf(0f, 0.17f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (!isReady) return
        val w = width.toFloat()
        val h = height.toFloat()
        val radius = 232f * scale
        val halfRoot3 = 210f * scale
        val point = FloatArray(3)
        for (i in 0 until 92) {
            KeyViewUtils.projectSpherePoint(i, 92, radius, radius, halfRoot3, particleField, point)
            // If point[2] lies in -1..1, f4 is a 0..1 depth weight; for point[2] = 0 the dot
            // radius is 3.6 times scale and alpha is 163.
            val f4 = (point[2] + 1.0f) / 2.0f
            val f5 = (f4 * 4.8f + 1.2f) * scale
            dotPaint.run {
                color = dotColor
                alpha = ((f4 * 0.72f + 0.28f) * 255).toInt()
            }
            canvas.drawCircle(point[0], point[1], f5, dotPaint)
        }
        canvas.drawRect(0f, 0f, w, 160f * scale, topGlowPaint)
        canvas.drawRect(0f, 320f * scale, w, h, bottomGlowPaint)
        canvas.drawRect(0f, 0f, w, h, vignettePaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        updateShaders()
    }
}
