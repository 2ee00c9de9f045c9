/*
 * Touch listener that tracks a drag starting on empty space in a container, and collapses the
 * keyboard when the release passes the swipe test. A gesture is claimed on ACTION_DOWN. The
 * dragging flag, the down position and a single VelocityTracker then carry it through the later
 * MOVE, UP and CANCEL events.
 */
package com.velriria.funaudio.cosyvoice

import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceTabTouchListener

class SwipeTouchListener(
    val touchTarget: VoiceTabTouchListener,
    val container: ViewGroup?,
    val anchorView: View,
    val shortcutBar: VoiceTabTouchListener
) : View.OnTouchListener {

    var dragging = false
    var downX = 0f
    var downY = 0f
    var velocityTracker: VelocityTracker? = null

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The gesture is claimed only if the target is enabled, the container is shown,
                // and hasVisibleViewAt reports no visible view at the raw screen point. Otherwise
                // dragging is reset and the event is passed on.
                if (touchTarget.isEnabled) {
                    if (container?.isShown == true &&
                        !hasVisibleViewAt(container, event.rawX.toInt(), event.rawY.toInt())
                    ) {
                        dragging = true
                        downX = event.x
                        downY = event.y
                        velocityTracker = VelocityTracker.obtain().apply { addMovement(event) }
                        return true
                    }
                }
                dragging = false
                return false
            }

            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                // Once a gesture is claimed, every MOVE is consumed, even when there is no
                // tracker.
                velocityTracker?.addMovement(event) ?: return true
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (!dragging) return false
                dragging = false
                velocityTracker?.apply {
                    addMovement(event)
                    // An argument of 1000 gives velocity in pixels per second. The y velocity is
                    // read before the tracker is recycled and cleared, since a recycled tracker
                    // must not be used.
                    computeCurrentVelocity(1000)
                    val velocityY = yVelocity
                    recycle()
                    velocityTracker = null
                    // The deltas are measured in view-local coordinates from the down event, and
                    // density is passed for scale.
                    if (isHorizontalSwipe(
                            density = anchorView.resources.displayMetrics.density,
                            velocityY = velocityY,
                            deltaY = event.y - downY,
                            deltaX = event.x - downX,
                        )
                    ) {
                        // A passing swipe collapses the keyboard with reason keyboard_topbar, but
                        // only if the shortcut bar has a listener. The UP is consumed either way.
                        val listener = (shortcutBar.view as VoiceInputPanelView).shortcutBarWrapper.listener
                        if (listener != null) {
                            (listener as ShortcutBarCallback).service.collapseKeyboard("keyboard_topbar")
                            return true
                        }
                    }
                    return true
                }
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // CANCEL frees the tracker but returns false, unlike UP.
                if (dragging) {
                    dragging = false
                    velocityTracker?.also {
                        it.recycle()
                        velocityTracker = null
                    }
                }
                return false
            }

            else -> return false
        }
    }
}
