package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.velriria.funaudio.cosyvoice.InputController
import com.velriria.funaudio.cosyvoice.KeyboardEngine
import com.velriria.funaudio.cosyvoice.KeyboardGeometry

/**
 * The self-drawn keyboard: its keys are the layout that [KeyboardEngine.computeLayout] gives for
 * the view's size; a touch is hit-tested by the engine and the key goes to the input controller.
 */
class KeyboardView2(context: Context) : View(context) {

    @JvmField
    var controller: InputController? = null

    @JvmField
    var activeGeometry: KeyboardGeometry? = null

    @JvmField
    var shiftState = ShiftState.LOWERCASE

    @JvmField
    var lastShiftTapTime = 0L

    @JvmField
    var touchedKeyIndex = -1

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        activeGeometry?.dispatchToEngine()
        val dpi = resources.displayMetrics.densityDpi
        activeGeometry = KeyboardEngine.computeLayout(w, h, dpi, h / 4, 0f, 0f, 0f, floatArrayOf(0f))
    }

    /** The label a key shows, upper case while shifted. */
    fun keyLabel(index: Int): String {
        val label = activeGeometry?.labels?.get(index) ?: return ""
        return if (shiftState != ShiftState.LOWERCASE && label.length == 1) label.uppercase() else label
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xD1, 0xD4, 0xDA))
        val g = activeGeometry ?: return
        val pad = resources.displayMetrics.density * 3
        paint.textSize = resources.displayMetrics.density * 18
        for (i in 0 until g.keyCount) {
            rect.set(g.geometry[i * 8] + pad, g.geometry[i * 8 + 1] + pad, g.geometry[i * 8 + 2] - pad, g.geometry[i * 8 + 3] - pad)
            val function = g.meta[i * 5 + 3] != 0
            val shiftOn = g.getKeyCode(i) == KEY_SHIFT && shiftState != ShiftState.LOWERCASE
            paint.color = when {
                i == touchedKeyIndex -> Color.rgb(0x9E, 0xA4, 0xAE)
                shiftOn -> Color.rgb(0x33, 0x77, 0xEE)
                function -> Color.rgb(0xAB, 0xB1, 0xBA)
                else -> Color.WHITE
            }
            canvas.drawRoundRect(rect, pad * 2, pad * 2, paint)
            paint.color = if (shiftOn) Color.WHITE else Color.BLACK
            canvas.drawText(keyLabel(i), rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val g = activeGeometry ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchedKeyIndex = KeyboardEngine.hitTestKey(g.nativeHandle, event.x, event.y)
            MotionEvent.ACTION_UP -> {
                val index = touchedKeyIndex
                touchedKeyIndex = -1
                if (index >= 0) onKey(g.getKeyCode(index), index)
            }
            MotionEvent.ACTION_CANCEL -> touchedKeyIndex = -1
        }
        invalidate()
        return true
    }

    private fun onKey(code: Int, index: Int) {
        val controller = controller ?: return
        when (code) {
            KEY_SHIFT -> onShiftTap()
            InputController.KEY_BACKSPACE -> controller.handleDelete()
            InputController.KEY_ENTER -> controller.handleEnter()
            KEY_SPACE -> controller.handleSpace()
            KEY_LANGUAGE -> controller.setChineseInput(!controller.delegate.chineseMode)
            else -> {
                controller.handleKey(keyLabel(index).singleOrNull() ?: code.toChar())
                if (shiftState == ShiftState.UPPERCASE_ONCE) shiftState = ShiftState.LOWERCASE
            }
        }
    }

    /** A tap shifts the next letter or clears the shift; a second tap soon after locks caps. */
    fun onShiftTap() {
        val now = SystemClock.uptimeMillis()
        shiftState = when {
            shiftState == ShiftState.UPPERCASE_ONCE && now - lastShiftTapTime < DOUBLE_TAP_MS -> ShiftState.CAPS_LOCK
            shiftState == ShiftState.LOWERCASE -> ShiftState.UPPERCASE_ONCE
            else -> ShiftState.LOWERCASE
        }
        lastShiftTapTime = now
        invalidate()
    }

    companion object {
        const val KEY_SHIFT = 65505
        const val KEY_SPACE = 32
        const val KEY_LANGUAGE = 65515
        const val DOUBLE_TAP_MS = 300L
    }
}
