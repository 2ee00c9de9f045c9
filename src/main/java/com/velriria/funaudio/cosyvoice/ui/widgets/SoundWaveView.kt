package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.velriria.funaudio.cosyvoice.R

/**
 * The voice panel's wave beside the microphone: a row of bars, tallest in the middle, whose height
 * follows the recording's volume (0..1); silence leaves a thin line.
 */
class SoundWaveView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.voice_mic_idle) }

    /** The volume the bars are drawn at; a value outside 0..1 is clamped, NaN is silence. */
    var volume = 0f
        private set

    fun setVolume(value: Float) {
        volume = if (value.isNaN()) 0f else value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val count = 9
        val step = width / count.toFloat()
        val mid = height / 2f
        for (i in 0 until count) {
            // The middle bar takes the whole volume, the outer ones less.
            val shape = 1f - Math.abs(i - count / 2) / (count / 2 + 1f)
            val half = maxOf(1f, mid * volume * shape)
            val left = i * step + step * 0.3f
            canvas.drawRect(left, mid - half, left + step * 0.4f, mid + half, paint)
        }
    }
}
