/*
 * Builds the bar in code as one horizontal row: status dot, time, wave and expand text. The caller
 * feeds in elapsed seconds through updateTime and the recording state through setWaveActive, and
 * installs the two tap actions. The bar keeps no timer of its own.
 */
package app.selretra.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R
import timeutil.TimeFormatter

/**
 * The main screen's floating recording bar: a dot that is lit while the memo records, the recorded
 * time, the microphone's volume wave ([FloatingBarWaveView]), and a button that sends the recording to picture-in-picture. A tap on the bar brings the
 * recording page back.
 */
class PipTimerView(context: Context) : LinearLayout(context) {

    val dot = View(context)
    val timeText = TextView(context)
    val expandButton = TextView(context)
    val waveformView = FloatingBarWaveView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val density = resources.displayMetrics.density
        val pad = (8 * density).toInt()
        // The start padding is doubled to leave room before the dot: at density 2 that is 32 px on
        // the left and 16 px on the other sides.
        setPadding(2 * pad, pad, pad, pad)
        background = GradientDrawable().apply {
            cornerRadius = 20 * density
            setColor(context.getColor(R.color.pip_bar_background))
        }
        val dotSize = (10 * density).toInt()
        addView(dot, LayoutParams(dotSize, dotSize).apply { marginEnd = pad })
        timeText.setTextColor(context.getColor(R.color.font_white))
        addView(timeText)
        // The wave gets a fixed 28 × 16 dp box; its bar widths are derived from that size.
        addView(waveformView, LayoutParams((28 * density).toInt(), (16 * density).toInt()).apply { marginStart = pad })
        expandButton.setText(R.string.pip_bar_expand)
        expandButton.setTextColor(context.getColor(R.color.font_white))
        expandButton.setPadding(pad, 0, 0, 0)
        addView(expandButton)
        // Starts in the idle look: dot off, wave still, time 0.
        setWaveActive(false)
        updateTime(0)
    }

    fun setOnTapRestore(action: () -> Any?) {
        setOnClickListener { action() }
    }

    fun setOnTapExpandPip(action: () -> Any?) {
        // The expand text has its own listener, so a tap on it does not also run the restore
        // action.
        expandButton.setOnClickListener { action() }
    }

    fun updateTime(seconds: Long) {
        timeText.text = TimeFormatter.format(seconds * 1000)
    }

    /** Lights the dot and moves the wave while the memo records or connects; paused they rest. */
    fun setWaveActive(active: Boolean) {
        waveformView.active = active
        // A new oval drawable each time, coloured on or off.
        dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(if (active) R.color.new_record_indicator_on else R.color.new_record_indicator_off))
        }
    }
}
