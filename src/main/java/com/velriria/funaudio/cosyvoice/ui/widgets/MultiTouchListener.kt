package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Dispatches on type: 0 never consumes, 1 is the voice-button drag, 2 dismisses a popup on outside
 * touch, any other value starts a RecyclerView drag; primary and secondary are cast to the type
 * each branch expects.
 * (Build copy: only type 0 and the RecyclerView drag; types 1 and 2 stay in the full file in src/pending.)
 */
class MultiTouchListener(
    val type: Int,
    val primary: Any,
    val secondary: Any
) : View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (type) {
            0 -> {
                return false
            }

            else -> {
                // Starting the drag on touch down lets an item be dragged right away without
                // waiting for a long press; returns false so the event still propagates.
                if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                    val attachedHelper = (primary as SwipeTouchHelperCallback).attachedHelper
                    attachedHelper?.startDrag(secondary as RecyclerView.ViewHolder)
                }
                return false
            }
        }
    }

}
