/*
 * Turns a touch sequence on the delete key into a tap, a long press or a vertical swipe, keeping
 * track in mode and the other fields between events. ACTION_DOWN resets that state and posts a 400
 * ms long-press timer. Movement past the touch slop cancels the timer, picks a pan mode and shows
 * the up or down capsule through popupController. While a capsule is up, each move toggles its
 * highlight by whether rawY is in its swipe zone, and ACTION_UP fires the matching callback or
 * onSwipeUpdate. ACTION_UP and ACTION_CANCEL both remove pending runnables and clear mode,
 * pressedView and swipeDirection for the next gesture.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.velriria.funaudio.cosyvoice.R

import haptics.HapticState

import kotlin.math.abs

/**
 * 删除键手势处理（单击 / 长按 / 上下滑）。
 *
 * A hold past 400 ms ([DispatchRunnable]) repeats the delete every 50 ms ([DispatchTask] kind 21)
 * while [repeatEnabled] answers true, and shows the upward capsule when [popupEnabled] does.
 */
internal class DeleteKeySwipeHandler(
    context: Context,
    private val onTap: () -> Unit,
    private val onSwipeUpTrigger: () -> Unit,
    private val onSwipeDownTrigger: () -> Unit,
    private val onSwipeUpdate: (Boolean) -> Unit,
    private val canSwipeDown: () -> Boolean,
    @JvmField val repeatEnabled: () -> Any?,
    @JvmField val upLabelProvider: (() -> String)?,
    private val downLabelProvider: (() -> String)?,
    @JvmField val popupEnabled: () -> Any? = { false }
) : View.OnTouchListener {

    // WAIT holds until the gesture is classified. PAN_NOOP swallows the rest of the gesture, so
    // release does nothing.
    enum class Mode { WAIT, LONG_PRESS, PAN_UP, PAN_DOWN, PAN_NOOP }

    // Scaled per device; movement at or below it keeps the gesture in WAIT.
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    // Main-looper handler for the long-press, dismiss and repeat runnables; UP and CANCEL remove
    // all three.
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val popupController = DeleteKeyActionPopup(context)
    @JvmField val upLabel = context.getString(R.string.keyboard_delete_swipe_up_label)
    private val downLabel = context.getString(R.string.keyboard_delete_swipe_down_label)

    @JvmField var pressedView: View? = null
    private var downX = 0f
    private var downY = 0f
    // Cleared on every ACTION_DOWN. While true, releasing in WAIT mode does not call onTap.
    @JvmField var longPressed = false
    @JvmField var mode = Mode.WAIT
    // Set only during LONG_PRESS, to DOWN when the finger drags down past the slop. It stays null
    // otherwise and is cleared on release.
    @JvmField var swipeDirection: DeleteKeyActionPopup.Direction? = null

    /** A repeat tick deletes once and answers whether the repeat goes on. */
    @JvmField val repeatCondition = java.util.function.Supplier { onTap(); repeatEnabled() == true }
    @JvmField val repeatRunnable: Runnable = app.brabetix.DispatchTask(21, this)

    // If the gesture is still unclassified and a view is pressed, this shows the up capsule
    // anchored to that view and switches to LONG_PRESS. Once a pan mode has been chosen it does
    // nothing.
    private val dismissRunnable = Runnable {
        run {
            if (mode != Mode.WAIT) return@run
            pressedView?.let {
                popupController.showAnchoredTo(it, DeleteKeyActionPopup.Direction.UP, R.drawable.ic_metro_voice_future, upLabel)
                mode = Mode.LONG_PRESS
            }
        }
    }

    /** If the finger is still within the slop after 400 ms, the gesture becomes a long press. */
    private val longPressRunnable = DispatchRunnable(3, this)

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // These coordinates are view-local and serve only the slop tests; the swipe-zone
                // test later uses rawY.
                downX = event.x
                downY = event.y
                mode = Mode.WAIT
                longPressed = false
                pressedView = v
                v.isPressed = true
                if (HapticState.isHapticEnabled) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                // Returning true claims the whole gesture, so the later MOVE, UP and CANCEL events
                // arrive here.
                handler.postDelayed(longPressRunnable, 400)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == Mode.WAIT) {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    // Ties go to vertical, and a negative dy means upward. For example, with slop
                    // 16, dx 10 and dy −20 give PAN_UP, while dx 30 and dy 20 fall through to the
                    // horizontal test.
                    if (abs(dy) > touchSlop && abs(dy) >= abs(dx)) {
                        handler.removeCallbacks(longPressRunnable)
                        v.isPressed = false
                        if (dy < 0) {
                            mode = Mode.PAN_UP
                            popupController.showAnchoredTo(v, DeleteKeyActionPopup.Direction.UP, R.drawable.ic_metro_voice_future, upLabelProvider?.invoke() ?: upLabel)
                            return true
                        }
                        // When swiping down is not allowed, the gesture becomes PAN_NOOP: no
                        // capsule appears and release does nothing.
                        if (canSwipeDown()) {
                            mode = Mode.PAN_DOWN
                            popupController.showAnchoredTo(v, DeleteKeyActionPopup.Direction.DOWN, R.drawable.ic_metro_screen_keyboard, downLabelProvider?.invoke() ?: downLabel)
                        } else {
                            mode = Mode.PAN_NOOP
                        }
                        return true
                    }
                    // A horizontal drag past the slop cancels both the tap and the long press.
                    if (abs(dx) > touchSlop) {
                        handler.removeCallbacks(longPressRunnable)
                        v.isPressed = false
                        mode = Mode.PAN_NOOP
                        return true
                    }
                    return true
                }
                if (mode == Mode.PAN_UP || mode == Mode.PAN_DOWN || mode == Mode.LONG_PRESS) {
                    // During a long press, only the first downward drag past the slop switches the
                    // capsule to DOWN. After that, swipeDirection stays as set.
                    if (mode == Mode.LONG_PRESS && swipeDirection == null) {
                        val dy = event.y - downY
                        if (dy > touchSlop && canSwipeDown()) {
                            pressedView?.let {
                                swipeDirection = DeleteKeyActionPopup.Direction.DOWN
                                popupController.showAnchoredTo(it, DeleteKeyActionPopup.Direction.DOWN, R.drawable.ic_metro_screen_keyboard, downLabelProvider?.invoke() ?: downLabel)
                            }
                        }
                    }
                    // The highlight is recomputed only while the window is showing and applied
                    // only when it changes, so the haptic fires once on entering the zone rather
                    // than on every move.
                    val isShowing = popupController.popupWindow?.isShowing == true
                    val needActive = if (isShowing) popupController.isInsideSwipeZone(event.rawY) else false
                    val previous = popupController.highlighted
                    if (needActive != previous) {
                        popupController.highlighted = needActive
                        popupController.applyHighlight(needActive, popupController.direction)
                        if (needActive && HapticState.isHapticEnabled) {
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        }
                    }
                    return true
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)
                handler.removeCallbacks(dismissRunnable)
                handler.removeCallbacks(repeatRunnable)
                v.isPressed = false
                when (mode) {
                    // A plain tap deletes once on release, not on press.
                    Mode.WAIT -> if (!longPressed) onTap()
                    Mode.LONG_PRESS -> {
                        // A long press fires a swipe callback only if the capsule was highlighted
                        // and a direction was chosen; otherwise release just closes the capsule.
                        if (popupController.highlighted && swipeDirection != null) {
                            if (swipeDirection == DeleteKeyActionPopup.Direction.UP) onSwipeUpTrigger() else onSwipeDownTrigger()
                        }
                        popupController.dismissPopup()
                    }
                    Mode.PAN_UP -> {
                        // Releasing outside the zone reports onSwipeUpdate instead of the trigger,
                        // with true for an up pan and false for a down pan.
                        if (popupController.highlighted) onSwipeUpTrigger() else onSwipeUpdate(true)
                        popupController.dismissPopup()
                    }
                    Mode.PAN_DOWN -> {
                        if (popupController.highlighted) onSwipeDownTrigger() else onSwipeUpdate(false)
                        popupController.dismissPopup()
                    }
                    Mode.PAN_NOOP -> {}
                }
                mode = Mode.WAIT
                pressedView = null
                swipeDirection = null
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
                handler.removeCallbacks(dismissRunnable)
                handler.removeCallbacks(repeatRunnable)
                v.isPressed = false
                when (mode) {
                    // Cancel never fires a trigger or onTap; pans still report onSwipeUpdate with
                    // their direction.
                    Mode.PAN_UP -> { popupController.dismissPopup(); onSwipeUpdate(true) }
                    Mode.PAN_DOWN -> { popupController.dismissPopup(); onSwipeUpdate(false) }
                    Mode.LONG_PRESS -> popupController.dismissPopup()
                    else -> {}
                }
                mode = Mode.WAIT
                pressedView = null
                swipeDirection = null
                return true
            }
        }
        // Other actions, such as extra pointers, are not consumed.
        return false
    }
}
