/*
 * Draws a row of thin rounded bars whose opacity and height follow a wave that travels right along
 * the row, driven by the view's own frame loop. A Choreographer callback advances progress by real
 * elapsed seconds while the view is both attached and visible, and invalidates on each frame.
 * Attach, detach and visibility changes start or stop that loop through the attached, visible and
 * frameScheduled flags. onDraw turns progress into a WaveFrame read back as center, intensity and
 * heightScale, then sizes and fades each bar by its distance from that center.
 */
package com.velriria.funaudio.cosyvoice.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import androidx.core.content.ContextCompat
import app.animation.WaveFrame
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import util.MathUtils

class HomeHeaderWaveView(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val barWidth = 2f * density
    private val barSpacing = 6f * density
    private val cornerRadius = 1f * density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val barColor = ContextCompat.getColor(context, 2131035310)
    private val barRect = RectF()

    private var progress = 0.0
    private var lastFrameNanos = 0L
    private var frameScheduled = false
    private var attached = false
    private var visible = true
    /**
     * Caps how far progress moves in one frame, so a 0.5 s stall between frames advances it by
     * only about 0.033.
     */
    private var progressStep = 0.03333333333333333

    private val frameCallback = Choreographer.FrameCallback { frameTimeNanos ->
        frameScheduled = false
        if (!attached || !visible) return@FrameCallback
        // The first frame after a start only records its time, so time spent detached or hidden is
        // never added.
        if (lastFrameNanos != 0L) {
            val elapsed = (frameTimeNanos - lastFrameNanos) / 1_000_000_000.0
            progress += min(elapsed, progressStep)
        }
        lastFrameNanos = frameTimeNanos
        invalidate()
        scheduleFrame()
    }

    /**
     * Reports a baseline 18 dp from the top so the view lines up with text in baseline-aligned
     * layouts.
     */
    override fun getBaseline(): Int = (18f * density).toInt()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // Zeroing the timestamp makes the next frame a fresh start.
        lastFrameNanos = 0L
        if (visible) scheduleFrame()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        if (frameScheduled) {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
            frameScheduled = false
        }
        lastFrameNanos = 0L
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // A repeated report of the same state is ignored, so callbacks are not posted twice.
        if (visible == isVisible) return
        visible = isVisible
        if (isVisible) {
            if (attached) scheduleFrame()
        } else {
            if (frameScheduled) {
                Choreographer.getInstance().removeFrameCallback(frameCallback)
                frameScheduled = false
            }
            lastFrameNanos = 0L
        }
    }

    /**
     * The flag keeps at most one callback posted at a time.
     */
    private fun scheduleFrame() {
        if (frameScheduled) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width takes whatever the parent offers; height asks for 20 dp and is resolved against
        // the spec.
        val desiredHeight = (20f * density).toInt()
        setMeasuredDimension(
            getDefaultSize(0, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val h = height.toFloat()
        val w = width.toFloat()

        // Bars fill the width at barSpacing pitch, with at least 17; at density 2 and 400 px wide,
        // (400 - 4) / 12 = 33, plus 1 gives 34 bars.
        val barsCount = maxOf(
            ((w - barWidth) / barSpacing).toInt() + 1,
            17
        )

        // Timeline: the wave fades in, its center travels right, then it fades out.
        val t = progress / 1.0
        var center = 5f
        val packet: WaveFrame
        if (t < 0.08333333333333333) {
            packet = WaveFrame(5f, 0f, 0.42f)
        } else {
            // Fade-out starts later on wider rows: with 34 bars it is (23 - 5) / 8 + 0.595 =
            // 2.845, and with 17 bars it is (11 - 5) / 8 + 0.595 = 1.345.
            val fadeOutStart = (max(11f, (barsCount - 11).toFloat()) - 5f) / 8.0 + 0.595
            if (t >= 0.22) {
                // The center holds at bar 5 until t 0.22, then speeds up as 8x²/1.5 + 5, reaching
                // bar 8 at t 0.97 with slope 8. From there it moves linearly at the same 8 bars
                // per unit of t, so neither position nor speed jumps.
                center = if (t < 0.97) {
                    val x = (t - 0.22).toFloat()
                    8f * x * x / 1.5f + 5f
                } else {
                    5f + (0.375 + t - 0.97).toFloat() * 8f
                }
            }
            // Intensity eases in with the smoothstep (3 - 2s)s² over 0.33 units from t 0.0833,
            // holds at 1, then eases out over 0.5 units from fadeOutStart.
            val intensity = if (t < 0.41333333333333333) {
                val s = MathUtils.clamp(((t - 0.08333333333333333) / 0.33).toFloat(), 0f, 1f)
                (3f - s * 2f) * (s * s)
            } else if (t < fadeOutStart) {
                1f
            } else {
                val s = MathUtils.clamp(((t - fadeOutStart) / 0.5).toFloat(), 0f, 1f)
                1f - (3f - s * 2f) * (s * s)
            }
            // The height scale grows from 0.42 toward 1 as rise falls to 0, one unit of t after
            // 0.0833.
            val rise = 1f - min(1.0, (t - 0.08333333333333333) / 1.0).toFloat()
            packet = WaveFrame(center, intensity, (1f - rise * rise) * 0.58000004f + 0.42f)
        }
        val envelope = packet.intensity

        // Nothing is drawn while the envelope is zero or below.
        if (envelope <= 0f) return

        val maxBarHeight = density * 20f
        // The shortest bar is 18.4% of the 20 dp maximum.
        val minBarHeight = 0.184f * maxBarHeight

        paint.color = barColor

        for (i in 0 until barsCount) {
            val position = i.toFloat()
            val di = position - packet.center
            val absDi = abs(di)

            // Weight by distance from the wave center, interpolated between table entries.
            val weight = if (absDi >= 13f) {
                0f
            } else {
                // absDi is under 13 here, so index is at most 12 and index + 1 stays within the 14
                // entries; for example, absDi 3.5 gives 0.93 + (0.72 - 0.93) × 0.5 = 0.825.
                val index = absDi.toInt()
                val current = barWeights[index]
                (barWeights[index + 1] - current) * (absDi - index) + current
            }
            val gaussian = weight * envelope

            // Bars this faint would round to an alpha of at most 1, so they are skipped.
            if (gaussian <= 0.004f) continue

            // Height falls off as a Gaussian of the distance from the center; at heightScale 1 the
            // center bar reaches the full maximum.
            val base = exp(-(di * di) / 11.52f)
            val bh = min(
                maxBarHeight,
                (maxBarHeight - minBarHeight) * packet.heightScale * base + minBarHeight
            )

            // Opacity comes from the weighted envelope, rounded to the nearest 0–255 step; a value
            // of 0.825 gives alpha 210.
            paint.alpha = (gaussian * 0xFF + 0.5f).toInt()
            val left = position * barSpacing
            // Bars stand on the bottom edge and grow upward.
            barRect.set(left, h - bh, left + barWidth, h)
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, paint)
        }
    }

    companion object {
        private val barWeights = floatArrayOf(
            1f, 1f, 1f, 0.93f, 0.72f,
            0.56f, 0.39f, 0.27f, 0.17f, 0.08f,
            0.05f, 0.025f, 0.012f, 0f
        )
    }
}
