/*
 * Routes touches either to a bubble fan menu or to an answer view, chosen by kind. For the bubble
 * menu each event passes through stages in a fixed order. First a handoff stage forwards the
 * stream to the menu's drag session. Then an active delete gesture turns vertical drags from one
 * chip into pans and highlights its popup. Then a phase-flip stage swallows the rest of a stream,
 * and last comes plain chip hit-testing that selects on UP. State shared across events lives on
 * the menu and its fanMenuGesture: a DOWN on the delete chip arms the gesture, and later MOVE, UP
 * and CANCEL events drive it.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeyActionPopup
import app.screen.geometry.RotationGeometry
import haptics.HapticState
import kotlin.math.abs

/**
 * kind decides how target is cast: KIND_BUBBLE means a BubbleFanMenu and any other value an
 * AnswerView, so a mismatched pair fails with a ClassCastException inside onTouch.
 */
class BubbleFanMenuTouchListener(
    private val kind: Int,
    private val target: Any,
) : View.OnTouchListener {

    /**
     * Every bubble event returns true so the menu keeps the whole stream; only the answer-view
     * path returns false.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (kind) {
            KIND_BUBBLE -> {
                target as BubbleFanMenu
                // In handoff mode every event is forwarded to dragSession. An UP or CANCEL ends it
                // by detaching the handoff window with a reason naming which of the two arrived.
                if (target.handoffPending) {
                    val action = event.actionMasked
                    // Removing before posting keeps a single pending handoffRunnable, so it fires
                    // 10 seconds after the latest event rather than the first.
                    target.mainHandler.removeCallbacks(target.handoffRunnable)
                    target.mainHandler.postDelayed(target.handoffRunnable, 10_000L)
                    target.dragSession?.onValue(event)
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        target.detachHandoffWindow(
                            if (action == MotionEvent.ACTION_UP)
                                "bubble_touch_up"
                            else
                                "bubble_touch_cancel"
                        )
                    }
                    return true
                }
                // While the delete gesture is active it owns every event, and nothing below this
                // block runs.
                val gesture = target.fanMenuGesture
                if (gesture.active) {
                    val action = event.actionMasked
                    val handler = gesture.handler
                    val actions = gesture.actions

                    // The primary finger lifting ends the gesture through the menu's onPointerUp.
                    if (action == MotionEvent.ACTION_UP) {
                        target.onPointerUp()
                        return true
                    }
                    // selectedIndex holds a pointer id here, stored when the gesture armed. This
                    // matches only the lift of that finger while another finger stays down, and
                    // phaseFlipPending then drops the remaining events of the stream.
                    if (action == MotionEvent.ACTION_POINTER_UP &&
                        event.getPointerId(event.actionIndex) == target.selectedIndex
                    ) {
                        target.onPointerUp()
                        target.phaseFlipPending = true
                        return true
                    }
                    if (action == MotionEvent.ACTION_CANCEL) {
                        gesture.clear()
                        // The highlight is read before dismissPopup, and the mode before reset, so
                        // the log and the pan cancel see the state in effect when the cancel
                        // arrived.
                        val wasHl = gesture.popup.highlighted
                        gesture.popup.dismissPopup()
                        val cancelledMode = gesture.mode
                        gesture.reset()
                        // Mode ordinal 2 cancels the pan with true and ordinal 3 with false; other
                        // modes call no cancelPan.
                        when (cancelledMode.ordinal) {
                            2 -> actions.cancelPan(true)
                            3 -> actions.cancelPan(false)
                        }
                        Logger.i("FanMenuDeleteGesture", "fanDelete: cancel mode=${cancelledMode.name} armed=$wasHl")
                        // Clearing the stored pointer id and dismissing ends the menu for this
                        // stream.
                        target.selectedIndex = -1
                        target.dismiss("touch_cancel", false, false)
                        return true
                    }
                    if (action == MotionEvent.ACTION_MOVE) {
                        val mode = gesture.mode
                        val down = DeleteKeyActionPopup.Direction.DOWN
                        val service = actions.service as FunAudioInputMethodService
                        val slop = gesture.touchSlop
                        // In WAIT the direction is fixed once the finger passes touchSlop, and
                        // vertical wins ties. With slop 8, dx=5 and dy=-12 starts an upward pan,
                        // while dx=12 and dy=3 turns into PAN_NOOP.
                        if (mode == FanMenuDeleteGesture.Mode.WAIT) {
                            val dx = event.rawX - gesture.downRawX
                            val dy = event.rawY - gesture.downRawY
                            val slopF = slop.toFloat()
                            if (abs(dy) > slopF && abs(dy) >= abs(dx)) {
                                // Committing to any direction cancels the pending long-press.
                                handler.removeCallbacks(gesture.longPressRunnable)
                                // Screen y grows downward, so a negative dy is an upward drag. It
                                // starts a pan only when the service reports text around the
                                // cursor; otherwise the gesture goes idle as PAN_NOOP.
                                if (dy < 0f) {
                                    gesture.mode = FanMenuDeleteGesture.Mode.PAN_UP
                                    if (service.hasTextAroundCursor()) {
                                        gesture.startPan(DeleteKeyActionPopup.Direction.UP)
                                    } else {
                                        gesture.mode = FanMenuDeleteGesture.Mode.PAN_NOOP
                                    }
                                } else if (service.validateDeleteSnapshotHost()) {
                                    gesture.mode = FanMenuDeleteGesture.Mode.PAN_DOWN
                                    gesture.startPan(down)
                                } else {
                                    gesture.mode = FanMenuDeleteGesture.Mode.PAN_NOOP
                                }
                            } else if (abs(dx) > slopF) {
                                handler.removeCallbacks(gesture.longPressRunnable)
                                // Horizontal travel past slop gives the gesture up. PAN_NOOP
                                // matches neither MOVE branch, so later moves are only consumed.
                                gesture.mode = FanMenuDeleteGesture.Mode.PAN_NOOP
                            }
                        } else if (mode == FanMenuDeleteGesture.Mode.PAN_UP ||
                            mode == FanMenuDeleteGesture.Mode.PAN_DOWN ||
                            mode == FanMenuDeleteGesture.Mode.LONG_PRESS
                        ) {
                            // After a long press, the first downward travel beyond slop locks DOWN
                            // and starts that pan. A non-null lockedDirection blocks a second
                            // start.
                            if (mode == FanMenuDeleteGesture.Mode.LONG_PRESS && gesture.lockedDirection == null &&
                                event.rawY - gesture.downRawY > slop && service.validateDeleteSnapshotHost()
                            ) {
                                gesture.lockedDirection = down
                                gesture.startPan(down)
                            }
                            // Only the vertical position matters: overAction is true when the
                            // popup is showing and rawY lies inside its swipe zone.
                            var overAction = false
                            val popupWindow = gesture.popup.popupWindow as PopupWindow?
                            if (popupWindow != null && popupWindow.isShowing) {
                                event.rawX
                                if (gesture.popup.isInsideSwipeZone(event.rawY)) {
                                    overAction = true
                                }
                            }
                            // The highlight is rewritten only when it changes. The haptic tap
                            // fires only on entering the zone, not on leaving it, and only with
                            // haptics enabled and an anchor set.
                            val wasHighlighted = gesture.popup.highlighted
                            if (overAction != wasHighlighted) {
                                if (wasHighlighted != overAction) {
                                    gesture.popup.highlighted = overAction
                                    gesture.popup.applyHighlight(overAction, gesture.popup.direction)
                                }
                                if (overAction) {
                                    val anchor = gesture.anchorView
                                    if (anchor != null && HapticState.isHapticEnabled) {
                                        anchor.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    }
                                }
                            }
                        }
                    }
                    return true
                }
                // After a flip, events are swallowed until a DOWN, UP or CANCEL clears the flag; a
                // DOWN then falls through and is handled afresh below.
                if (target.phaseFlipPending) {
                    val action = event.actionMasked
                    if (action == MotionEvent.ACTION_DOWN ||
                        action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_CANCEL
                    ) {
                        target.phaseFlipPending = false
                    }
                    if (event.actionMasked != MotionEvent.ACTION_DOWN) {
                        return true
                    }
                }
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // A negative hit means no chip lies under the raw point.
                        val hit = target.bubbleView.hitTestItem(event.rawX, event.rawY)
                        // A DOWN on empty space while no handoff window is shown is offered to
                        // dragSession. If the session accepts it, handoff mode takes over this
                        // event and the ones after it.
                        if (!target.handoffWindowShown && hit < 0 &&
                            target.dragSession?.onValue(event) == true
                        ) {
                            target.handoffPending = true
                            return true
                        }
                        // A new touch in AUTO phase stops the pending linger callback.
                        if (target.phase == BubbleFanMenu.Phase.AUTO) {
                            target.mainHandler.removeCallbacks(target.autoLingerRunnable)
                        }
                        // Each DOWN restarts a 10-second tap timeout.
                        target.mainHandler.removeCallbacks(target.tapTimeoutRunnable)
                        target.mainHandler.postDelayed(target.tapTimeoutRunnable, 10_000L)
                        if (hit >= 0) {
                            target.bubbleView.setSelectedIndex(hit)
                            // Items whose index is 4 are selected without the haptic tap.
                            if (target.items.getOrNull(hit)?.index != 4 && HapticState.isHapticEnabled) {
                                target.bubbleView.performHapticFeedback(
                                    HapticFeedbackConstants.KEYBOARD_TAP
                                )
                            }
                            val ditem = target.items.getOrNull(hit)
                            // Only an item whose index is 2 arms the delete gesture. It needs an
                            // attached IME decor view, a chip layout entry and a non-empty menu
                            // frame; each missing piece logs its own skip cause instead.
                            if (ditem != null && ditem.index == 2) {
                                val decor = target.inputService.window?.window?.decorView
                                if (decor != null && decor.isAttachedToWindow) {
                                    val chipRect = target.visibleRect
                                    val layout = target.bubbleView.layout
                                    if (layout == null || hit < 0 || hit >= layout.count) {
                                        Logger.w("BubbleFanMenu", "fanMenu: deleteGesture skipped cause=no_chip_bounds index=$hit")
                                    } else {
                                        // The chip rectangle is centred on the laid-out chip
                                        // position and extends by hw and hh on each side, so hw=30
                                        // and hh=20 at (100, 200) give 70,180 to 130,220.
                                        val hw = RotationGeometry.getRotatedWidth(target.bubbleView.centerX.toInt(), layout.angles[hit], target.bubbleView.centerY.toInt())
                                        val hh = RotationGeometry.getRotatedHeight(target.bubbleView.centerX.toInt(), layout.angles[hit], target.bubbleView.centerY.toInt())
                                        val cx = layout.xs[hit]
                                        val cy = layout.ys[hit]
                                        chipRect.set(cx - hw, cy - hh, cx + hw, cy + hh)
                                        val fr = target.touchRect
                                        // The frame is the bubble view's bounds placed at its
                                        // origin. It is left empty when the menu is not showing or
                                        // has zero size.
                                        if (target.showing && target.bubbleView.boundsWidth > 0 && target.bubbleView.boundsHeight > 0) {
                                            fr.set(
                                                target.bubbleView.originX,
                                                target.bubbleView.originY,
                                                target.bubbleView.originX + target.bubbleView.boundsWidth,
                                                target.bubbleView.originY + target.bubbleView.boundsHeight,
                                            )
                                        } else {
                                            fr.setEmpty()
                                        }
                                        if (fr.isEmpty) {
                                            Logger.w("BubbleFanMenu", "fanMenu: deleteGesture skipped cause=no_frame index=$hit")
                                        } else {
                                            // Arming clears any earlier gesture and popup and
                                            // records the anchor, decor view, down point and both
                                            // rectangles. It then enters WAIT and schedules the
                                            // long-press check 400 ms out.
                                            gesture.clear()
                                            gesture.popup.dismissPopup()
                                            gesture.anchorView = target.bubbleView
                                            gesture.decorView = decor
                                            gesture.downRawX = event.rawX
                                            gesture.downRawY = event.rawY
                                            gesture.chipRect.set(chipRect)
                                            gesture.frameRect.set(fr)
                                            gesture.mode = FanMenuDeleteGesture.Mode.WAIT
                                            gesture.active = true
                                            gesture.hapticFired = false
                                            gesture.lockedDirection = null
                                            gesture.handler.postDelayed(gesture.longPressRunnable, 400L)
                                            Logger.i("FanMenuDeleteGesture", "fanDelete: start chip=${gesture.chipRect.toShortString()} frame=${gesture.frameRect.toShortString()}")
                                            // Stores the id of the first pointer, which the
                                            // POINTER_UP check above compares against.
                                            target.selectedIndex = event.getPointerId(0)
                                            // The gesture now owns the touch, so the tap timeout
                                            // no longer applies.
                                            target.mainHandler.removeCallbacks(target.tapTimeoutRunnable)
                                            val ph = when (target.phase) {
                                                BubbleFanMenu.Phase.DRAG -> "drag"
                                                BubbleFanMenu.Phase.TAP -> "tap"
                                                BubbleFanMenu.Phase.AUTO -> "auto"
                                            }
                                            Logger.i("BubbleFanMenu", "fanMenu: deleteGesture start index=$hit phase=$ph")
                                        }
                                    }
                                } else {
                                    Logger.w("BubbleFanMenu", "fanMenu: deleteGesture skipped cause=no_ime_decor")
                                }
                            }
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // A haptic tap plays only when canSelect returns true for the item under
                        // the finger.
                        if (target.canSelect(target.bubbleView.hitTestItem(event.rawX, event.rawY)) && HapticState.isHapticEnabled) {
                            target.bubbleView.performHapticFeedback(
                                HapticFeedbackConstants.KEYBOARD_TAP
                            )
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        // UP acts on the view's current selection rather than a fresh hit test; a
                        // negative selection keeps the menu open and only logs the phase.
                        val hit = target.bubbleView.selectedIndex
                        if (hit >= 0) {
                            target.selectItem(hit)
                        } else {
                            val ph = when (target.phase) {
                                BubbleFanMenu.Phase.DRAG -> "drag"
                                BubbleFanMenu.Phase.TAP -> "tap"
                                BubbleFanMenu.Phase.AUTO -> "auto"
                            }
                            Logger.i("BubbleFanMenu", "fanMenu: tap miss keep phase=$ph")
                        }
                        // In AUTO phase, a menu still showing after the tap has its timeout
                        // rearmed.
                        if (target.showing && target.phase == BubbleFanMenu.Phase.AUTO) {
                            target.rearmTimeout()
                        }
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        // CANCEL closes the menu.
                        target.dismiss("touch_cancel", false, false)
                    }
                }
                return true
            }
            else -> {
                // Non-bubble targets are only marked touchActive on DOWN and MOVE. Returning false
                // lets the view go on with its own touch handling.
                if (event.actionMasked == MotionEvent.ACTION_DOWN ||
                    event.actionMasked == MotionEvent.ACTION_MOVE
                ) {
                    (target as AnswerView).touchActive = true
                }
                return false
            }
        }
    }

    companion object {
        /**
         * The only kind with its own branch; every other value is treated as an answer view.
         */
        internal const val KIND_BUBBLE = 0
    }
}
