/*
 * Draws five bars whose height scales with volume and with a ripple that moves along the bars.
 * Animation runs through Choreographer frame callbacks and starts only while the view is both
 * active and visible. animating, lastFrameTime, phase and windowVisible are internal fields the
 * frame callback holding this view can reach.
 */
package app.selretra.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Choreographer
import android.view.View
import app.animation.WaveFrameCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * The floating recording bar's volume wave: a few bars whose height follows the microphone level.
 * The level posted by the recording ([smoothedVolume]) is eased into [volume] once a frame
 * ([WaveFrameCallback], type 4) while the memo records ([active]).
 */
class FloatingBarWaveView(context: Context) : View(context) {

    private val frameCallback = WaveFrameCallback(4, this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.font_white) }

    internal var animating = false
    /**
     * 0 means there is no previous frame; it is reset when recording stops.
     */
    internal var lastFrameTime = 0L
    internal var phase = 0.0
    internal var windowVisible = true

    /** The latest level of the microphone, 0 for silence. */
    var smoothedVolume = 0f

    /** The level the bars are drawn at. */
    var volume = 0f

    var active = false
        set(value) {
            field = value
            // Turning off only zeroes the level and the frame clock; it does not remove a callback
            // already posted.
            if (!value) {
                smoothedVolume = 0f
                lastFrameTime = 0L
            } else if (windowVisible) {
                startAnimation()
            }
        }

    fun startAnimation() {
        // Keeps the frame callback from being posted twice.
        if (animating) return
        animating = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    fun reportInvalidVolume(reason: String, value: String) {
        Logger.w("FloatingBarWaveView", "volume dropped: $reason $value")
    }

    /**
     * Resumes the animation when the view becomes visible again while recording; hiding only
     * records the flag.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        windowVisible = isVisible
        if (windowVisible && active) startAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        val count = 5
        val step = width / count.toFloat()
        val mid = height / 2f
        for (i in 0 until count) {
            // A ripple moving along the bars, scaled by the level; silence leaves a thin line.
            val ripple = (0.6 + 0.4 * Math.sin(phase * 8 + i * 1.1)).toFloat()
            // Example: height 40 gives mid 20; volume 0.5 and ripple 0.6 give half 6, a 12 px bar;
            // volume 0 gives max(1, 0) = 1, a 2 px line. The ripple stays within 0.2 to 1.0.
            val half = maxOf(1f, mid * volume * ripple)
            // Each bar is half a slot wide and centred: with width 50, step is 10 and bar i spans
            // i × 10 + 2.5 to i × 10 + 7.5.
            val left = i * step + step * 0.25f
            canvas.drawRect(left, mid - half, left + step * 0.5f, mid + half, paint)
        }
    }
}
