package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * When intercepting, a touch that starts outside the guarded sheet is refused, so the whole
 * gesture is not delivered to children.
 */
internal class OutsideTouchBlockingLayout(context: Context) : FrameLayout(context) {
    var intercepting = false
    var guardedView: SheetContainerLayout? = null
    private val hitRect = Rect()

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (intercepting && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val view = guardedView
            if (view != null) {
                hitRect.set(view.left, view.top, view.right, view.bottom)
                // The hit rect comes from layout and ignores translation, so it is shifted by
                // translationY to match where the sheet is drawn.
                hitRect.offset(0, view.translationY.toInt())
                if (!hitRect.contains(ev.x.toInt(), ev.y.toInt())) {
                    return false
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
