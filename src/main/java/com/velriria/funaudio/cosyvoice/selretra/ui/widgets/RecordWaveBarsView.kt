/*
 * The level arrives in barLevel and is drawn from volume, with phase moving a ripple across 24
 * bars. frameScheduled keeps at most one Choreographer callback posted at a time. Turning active
 * on, or becoming visible while active, starts the frames. Turning active off zeroes barLevel and
 * lastFrameTime but leaves volume as it is.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import app.animation.WaveFrameCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * The recording page's volume wave: a row of bars whose height follows the microphone level. The
 * level posted by the recording ([barLevel]) is eased into [volume] once a frame
 * ([WaveFrameCallback], type 5) while the page records ([active]).
 */
class RecordWaveBarsView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val frameCallback = WaveFrameCallback(5, this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.new_record_indicator_on) }

    internal var frameScheduled = false
    internal var lastFrameTime = 0L
    internal var phase = 0.0
    internal var visible = true

    /** The latest level of the microphone, 0 for silence. */
    var barLevel = 0f

    /** The level the bars are drawn at. */
    var volume = 0f

    var active = false
        set(value) {
            field = value
            if (!value) {
                barLevel = 0f
                lastFrameTime = 0L
            } else if (visible) {
                startAnimation()
            }
        }

    fun startAnimation() {
        // A start while a frame is pending posts nothing, so frames are never doubled.
        // frameScheduled must be cleared before another post can happen.
        if (frameScheduled) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    fun reportInvalidVolume(reason: String, value: String) {
        Logger.w("RecordWaveBarsView", "volume dropped: $reason $value")
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        visible = isVisible
        if (visible && active) startAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        val count = 24
        // Each bar fills the middle half of its slot. For example, width 480 gives step 20, so bar
        // 0 runs from x 5 to 15.
        val step = width / count.toFloat()
        val mid = height / 2f
        for (i in 0 until count) {
            // A ripple moving along the bars, scaled by the level; silence leaves a thin line.
            val ripple = (0.6 + 0.4 * Math.sin(phase * 8 + i * 0.7)).toFloat()
            // The ripple ranges from 0.6 to 1.0, so at volume 1 a bar spans 60% to 100% of the
            // view's height. half never drops below 1 px.
            val half = maxOf(1f, mid * volume * ripple)
            val left = i * step + step * 0.25f
            canvas.drawRect(left, mid - half, left + step * 0.5f, mid + half, paint)
        }
    }
}
