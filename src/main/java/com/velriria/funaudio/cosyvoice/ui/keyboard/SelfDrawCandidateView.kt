/*
 * Draws the candidate strings from left to right on a flat background and turns touches into
 * picks. updateCandidates stores the list and runs layoutItems, which records each fitted item's
 * edges in itemPositions. onDraw and itemAt both read those edges, so only candidates that fit the
 * width are drawn or can be touched. A down records the item under the finger and schedules
 * longPress. An up before the timeout reports that item to selectionListener. If longPress fires
 * first, it clears pressedIndex, so the later up reports nothing.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import app.support.Dimens

/**
 * The candidate bar, drawn: the candidates in a row from the left, the first highlighted; a tap
 * picks one through [selectionListener], a long press hands it to [longPressListener].
 */
class SelfDrawCandidateView(context: Context) : View(context) {

    enum class Content {
        TEXT,
        SYMBOL,
        VOICE
    }

    @JvmField
    var candidates: List<String> = emptyList()

    /** Left edge of each laid-out candidate, then the right edge of the last. */
    @JvmField
    var itemPositions = FloatArray(1)

    @JvmField
    var highlightFirst = true

    @JvmField
    var selectionListener: ((Int, String) -> Unit)? = null

    @JvmField
    var longPressListener: ((Int, String) -> Unit)? = null

    /** The candidate under the finger until it lifts or the press turns long. */
    private var pressedIndex = -1

    private val longPress = Runnable {
        val index = pressedIndex
        pressedIndex = -1
        if (index in candidates.indices) longPressListener?.invoke(index, candidates[index])
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun updateCandidates(list: List<String>) {
        candidates = list
        layoutItems()
        invalidate()
    }

    /** Lays the candidates out from the left, each as wide as its text plus padding, while they fit. */
    fun layoutItems() {
        // onDraw reuses this text size, so the drawn text matches the widths measured here.
        paint.textSize = Dimens.getScaledTextSize(context)
        val pad = resources.displayMetrics.density * 12
        val positions = ArrayList<Float>()
        var x = 0f
        positions.add(x)
        for (c in candidates) {
            // Each item is its text width plus 12dp on each side: at density 3 a 40px-wide text
            // takes 40 + 72 = 112px, so the positions run 0, 112 and onward.
            x += paint.measureText(c) + pad * 2
            // A width of 0, before the view is sized, lays out every candidate; onSizeChanged runs
            // this again with the real width.
            if (width > 0 && x > width) break
            positions.add(x)
        }
        itemPositions = positions.toFloatArray()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = layoutItems()

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xF2, 0xF3, 0xF5))
        paint.textAlign = Paint.Align.CENTER
        // Shifts the baseline so the ascent-to-descent box is centred: with ascent -30 and descent
        // 8, the baseline sits 11px below the middle.
        val y = height / 2f - (paint.descent() + paint.ascent()) / 2
        for (i in 0 until itemPositions.size - 1) {
            paint.color = if (i == 0 && highlightFirst) Color.rgb(0x33, 0x77, 0xEE) else Color.BLACK
            canvas.drawText(candidates[i], (itemPositions[i] + itemPositions[i + 1]) / 2, y, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressedIndex = itemAt(event.x)
                // The timer is removed on up or cancel, so it only fires when the finger stays
                // down past the long-press timeout.
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                val index = pressedIndex
                if (index in candidates.indices) selectionListener?.invoke(index, candidates[index])
                pressedIndex = -1
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPress)
                pressedIndex = -1
            }
        }
        return true
    }

    private fun itemAt(x: Float): Int =
        (0 until itemPositions.size - 1).firstOrNull { x >= itemPositions[it] && x < itemPositions[it + 1] } ?: -1
}
