package app.selretra.view

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import callbacks.ValueCallback2
import kotlin.math.abs

/**
 * A text's touch support: a tap (a touch that does not move past the touch slop) hands the offset
 * of the character under the finger to the callback. The selection menu (copy, select all, copy
 * paragraph) is not written yet.
 */
object TextSelectionSupport {
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun install(view: TextView, annotationColorResolver: ValueCallback2?) {
        val slop = ViewConfiguration.get(view.context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                }
                MotionEvent.ACTION_UP -> if (abs(event.x - downX) <= slop && abs(event.y - downY) <= slop) {
                    val offset = (v as TextView).getOffsetForPosition(event.x, event.y)
                    if (offset >= 0) annotationColorResolver?.invoke(offset)
                }
            }
            false
        }
    }
}
