/*
 * A child keeps its touches until the sheet is locked and the finger has moved past the touch
 * slop. From then on, the vertical distance from the down point is turned into a slide offset
 * relative to the locked one. Moves update the sheet live, and a lift or cancel hands the final
 * offset to settle.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import kotlin.math.abs

/**
 * The marker sheet's panel. While the sheet is locked to a marker, a vertical drag on it slides the
 * sheet: up towards the whole list, down away; the lift settles it either way.
 */
internal class SheetContainerLayout(context: Context, private val sheet: SelreTraMarkerSheetFragment) : LinearLayout(context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f

    init {
        orientation = VERTICAL
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The down point is stored here because an intercepted gesture's ACTION_DOWN went to the
        // child and never reaches onTouchEvent.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downY = ev.rawY
        return sheet.lockedMode && ev.actionMasked == MotionEvent.ACTION_MOVE && abs(ev.rawY - downY) > touchSlop
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!sheet.lockedMode) return super.onTouchEvent(ev)
        // A drag over the hidden part of the sheet is a whole offset.
        val offset = sheet.lockedSlideOffset + (downY - ev.rawY) / sheet.lockedTranslation.coerceAtLeast(1f)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.rawY
            MotionEvent.ACTION_MOVE -> sheet.setSlideOffset(offset)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> sheet.settle(offset)
        }
        return true
    }
}
