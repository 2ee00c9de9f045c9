/*
 * A thin decorative view that either fills itself with a vertical fade-in gradient or draws a
 * dashed vertical line down its center. The constructor fixes the mode and builds the paint. The
 * gradient paint gets its shader in onSizeChanged, because the gradient spans the view's height,
 * and onDraw then draws with whichever paint was set.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.R

class DashedLineView : View {

    constructor(activity: AttentionListActivity, kind: Int) : super(activity) {
        mode = kind
        // Only kind 1 gets the dashed stroke here. Any other kind starts with a plain Paint, which
        // the gradient mode later gives a shader.
        paint = if (kind == MODE_DASHED_LINE) {
            val density = activity.resources.displayMetrics.density
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1f * density
                color = ContextCompat.getColor(activity, R.color.day_review_dashed_line)
                // Dashes and gaps scale with density, so on a 3x screen the stroke is 3 px wide,
                // with 6 px dashes and 12 px gaps.
                pathEffect = DashPathEffect(
                    floatArrayOf(2f * density, 4f * density),
                    0f
                )
            }
        } else {
            Paint()
        }
    }

    /**
     * A view created from a plain Context always uses the standalone dashed-line mode.
     */
    constructor(context: Context) : super(context) {
        mode = MODE_DASHED_LINE_STANDALONE
        val density = context.resources.displayMetrics.density
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f * density
            color = ContextCompat.getColor(context, R.color.day_review_dashed_line)
            pathEffect = DashPathEffect(
                floatArrayOf(2f * density, 4f * density),
                0f
            )
        }
    }

    private val paint: Paint
    private val mode: Int

    companion object {
        // Mode 0 fills the view with a gradient; modes 1 and 2 draw a dashed vertical center line.
        private const val MODE_GRADIENT = 0
        private const val MODE_DASHED_LINE = 1
        private const val MODE_DASHED_LINE_STANDALONE = 2
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        when (mode) {
            MODE_GRADIENT -> {
                if (h > 0) {
                    val c = ContextCompat.getColor(context, R.color.divider)
                    // Clearing the alpha byte gives a fully transparent copy of the divider color.
                    // The result is transparent from the top to 18% of the height, fades to opaque
                    // by 81%, then stays solid to the bottom. The gradient is rebuilt on every
                    // resize.
                    paint.shader = LinearGradient(
                        0f,
                        0f,
                        0f,
                        h.toFloat(),
                        intArrayOf(c and 0x00FFFFFF, c and 0x00FFFFFF, c, c),
                        floatArrayOf(0f, 0.18f, 0.81f, 1f),
                        Shader.TileMode.CLAMP
                    )
                }
            }
            else -> super.onSizeChanged(w, h, oldw, oldh)
        }
    }

    override fun onDraw(canvas: Canvas) {
        when (mode) {
            MODE_GRADIENT -> canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                paint
            )
            MODE_DASHED_LINE -> {
                val x = width / 2f
                canvas.drawLine(x, 0f, x, height.toFloat(), paint)
            }
            else -> {
                val x = width / 2f
                canvas.drawLine(x, 0f, x, height.toFloat(), paint)
            }
        }
    }
}
