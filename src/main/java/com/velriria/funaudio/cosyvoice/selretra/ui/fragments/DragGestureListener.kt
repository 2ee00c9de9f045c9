/*
 * Watches a view's touch stream for the start of a vertical drag and has the owning fragment hide
 * its keyboard once per gesture. lastY and dragging carry state from ACTION_DOWN into the
 * ACTION_MOVE events of the same gesture. Both mode branches run the same steps and differ only in
 * which fragment type they cast to. Both branches return false, so the event is never consumed and
 * the view's own scrolling and clicks still receive it.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import kotlin.math.abs

/**
 * Touch listener that hides the keyboard once a vertical drag passes the touch slop. Mode 0 casts
 * the fragment to SelreTraSummaryFragment, any other mode to SelreTraTodoFragment, so a mismatched
 * fragment throws ClassCastException on the first drag.
 */
class DragGestureListener(
    private val touchSlop: Int,
    private val fragment: Fragment,
    private val mode: Int,
) : View.OnTouchListener {
    /**
     * Y of the last ACTION_DOWN. Moves never update it, so the slop is measured from where the
     * gesture started, not from the previous move.
     */
    private var lastY = 0f
    /**
     * Set by the first move past the slop and reset on each ACTION_DOWN, so hideKeyboard runs at
     * most once per gesture.
     */
    private var dragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent?): Boolean {
        when (mode) {
            0 -> {
                when (event!!.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        lastY = event.y
                        dragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Example: with touchSlop 8 and a down at y=100, a move to y=107 does
                        // nothing, while a move to y=109 (distance 9) hides the keyboard. abs
                        // makes upward drags count too.
                        if (!dragging && abs(event.y - lastY) > touchSlop) {
                            dragging = true
                            (fragment as SelreTraSummaryFragment).hideKeyboard()
                        }
                    }
                }
                return false
            }
            else -> {
                when (event!!.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        lastY = event.y
                        dragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (!dragging && abs(event.y - lastY) > touchSlop) {
                            dragging = true
                            (fragment as SelreTraTodoFragment).hideKeyboard()
                        }
                    }
                }
                return false
            }
        }
    }
}
