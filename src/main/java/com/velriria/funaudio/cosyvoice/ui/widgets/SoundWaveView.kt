/*
 * Draws nine bars whose half-heights scale with the stored volume times an amplitude factor,
 * weighted so that the centre bar is tallest. The setters only store a value and invalidate, so
 * onDraw reads every setting on the next frame. The background circle is drawn first, and LOADING
 * stops after the label, before any bars.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.velriria.funaudio.cosyvoice.R

/**
 * The voice panel's wave beside the microphone: a row of bars, tallest in the middle, whose height
 * follows the recording's volume (0..1); silence leaves a thin line. Over a round background unless
 * transparent; while LOADING it shows its loading label instead.
 */
class SoundWaveView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.voice_mic_idle) }

    /** The volume the bars are drawn at; a value outside 0..1 is clamped, NaN is silence. */
    var volume = 0f
        private set

    /**
     * 语音按钮状态
     */
    enum class State {
        /**
         * The order of constants is the ordinal order, so code that reads ordinal() depends on it.
         */
        IDLE,
        RECORDING,
        LOADING,
    }

    var state = State.IDLE
        private set
    private var bgColor = 0
    private var transparent = true
    private var insetPx = 0f
    private var amplitudeScale = 1f
    private var loadingLabel = ""
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.voice_mic_idle)
        textAlign = Paint.Align.CENTER
        textSize = 14 * resources.displayMetrics.density
    }

    fun setState(value: State) {
        state = value
        invalidate()
    }

    fun setBgColorRes(res: Int) {
        bgColor = context.getColor(res)
        invalidate()
    }

    fun setTransparentMode(value: Boolean) {
        transparent = value
        invalidate()
    }

    fun setWaveInsetDp(dp: Float) {
        insetPx = dp * resources.displayMetrics.density
        invalidate()
    }

    fun setAmplitudeScale(scale: Float) {
        amplitudeScale = scale
        invalidate()
    }

    fun setLoadingLabel(label: String) {
        loadingLabel = label
        invalidate()
    }

    fun setVolume(value: Float) {
        // NaN is checked first because coerceIn passes NaN through, since every comparison with it
        // is false; 1.4 becomes 1 and -0.2 becomes 0.
        volume = if (value.isNaN()) 0f else value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (!transparent) {
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor }
            canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, bg)
        }
        if (state == State.LOADING) {
            // Lowering the baseline by a third of the text size centres the label roughly
            // vertically.
            canvas.drawText(loadingLabel, width / 2f, height / 2f + labelPaint.textSize / 3, labelPaint)
            return
        }
        val count = 9
        // Each bar gets an equal slot of the width left after both insets, and fills the middle
        // 40% of that slot with 30% on either side.
        val step = (width - 2 * insetPx) / count.toFloat()
        val mid = height / 2f
        val level = volume * amplitudeScale
        // count / 2 is the integer 4, so the weights run 0.2, 0.4, 0.6, 0.8, then 1 at the centre,
        // and back down.
        for (i in 0 until count) {
            // The middle bar takes the whole volume, the outer ones less.
            val shape = 1f - Math.abs(i - count / 2) / (count / 2 + 1f)
            // Half-height from the centre line: with height 100, inset 10, volume 0.5 and scale 1,
            // the centre bar spans 30 to 70 and the outer bars 4 each way; at silence every bar is
            // held to 1 px each way, which draws the thin line.
            val half = maxOf(1f, (mid - insetPx) * level * shape)
            val left = insetPx + i * step + step * 0.3f
            canvas.drawRect(left, mid - half, left + step * 0.4f, mid + half, paint)
        }
    }
}
