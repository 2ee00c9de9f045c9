/*
 * One touch listener class whose type chooses the behaviour. Type 0 never consumes. Type 2
 * dismisses a popup on a touch outside it. Any other value starts a RecyclerView drag on
 * touch-down. Type 1 is a voice-button drag that keeps its state in VoiceButtonHelper fields
 * between events. DOWN resets that state. MOVE starts a drag once the secondary gate allows it and
 * the finger passes touchSlop. The drag then locks an axis and reports whole cell steps to a
 * per-axis listener. UP or CANCEL clears the state.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import settings.HapticSettings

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

            1 -> {
                val helper = primary as VoiceButtonHelper
                // This uses action, not actionMasked, so pointer-down and pointer-up events
                // carrying an index fall to the else branch and return false.
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        helper.startX = motionEvent.x
                        helper.startY = motionEvent.y
                        helper.dragging = false
                        helper.axis = null
                        helper.touchX = 0f
                        helper.touchY = 0f
                        // DOWN is not consumed, so the view still runs its own press and
                        // long-press handling.
                        return false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val dx = motionEvent.x - helper.startX
                        val dy = motionEvent.y - helper.startY
                        if (!helper.dragging) {
                            // The gate is asked only before a drag starts. While it returns false,
                            // moves go to the view as normal touches.
                            val canceling = ((secondary as VoiceInputPanelAction).invoke() as Boolean)
                            if (!canceling) {
                                return false
                            }
                            // Example with touchSlop 8: dx=10 and dy=3 starts a drag, and because
                            // |dx| ≥ |dy| the axis is horizontal. Ties also go horizontal.
                            val moved =
                                kotlin.math.abs(dx) > helper.touchSlop || kotlin.math.abs(dy) > helper.touchSlop
                            if (!moved) {
                                return false
                            }
                            helper.dragging = true
                            helper.axis = if (kotlin.math.abs(dx) >= kotlin.math.abs(dy)) {
                                VoiceButtonHelper.Axis.HORIZONTAL
                            } else {
                                VoiceButtonHelper.Axis.VERTICAL
                            }
                            // Once a drag starts, the pending long press and the pressed look are
                            // cancelled so the gesture cannot also act as a press.
                            view.cancelLongPress()
                            view.isPressed = false
                            return true
                        }

                        // 明显偏向另一方向时切换拖动轴，并以当前位置重新起算
                        when (helper.axis) {
                            VoiceButtonHelper.Axis.HORIZONTAL -> {
                                // Example with ratio 0.5 and distance 40: on the horizontal axis,
                                // dx=10 and dy=60 switches to vertical, since 10 < 30 and 60 > 40.
                                // The switching move itself reports no step.
                                if (kotlin.math.abs(dx) < kotlin.math.abs(dy) * helper.axisSwitchRatio &&
                                    kotlin.math.abs(dy) > helper.axisSwitchDistance
                                ) {
                                    helper.axis = VoiceButtonHelper.Axis.VERTICAL
                                    helper.startX = motionEvent.x
                                    helper.startY = motionEvent.y
                                    helper.touchX = 0f
                                    helper.touchY = 0f
                                    return true
                                }
                            }

                            VoiceButtonHelper.Axis.VERTICAL -> {
                                if (kotlin.math.abs(dy) < kotlin.math.abs(dx) * helper.axisSwitchRatio &&
                                    kotlin.math.abs(dx) > helper.axisSwitchDistance
                                ) {
                                    helper.axis = VoiceButtonHelper.Axis.HORIZONTAL
                                    helper.startX = motionEvent.x
                                    helper.startY = motionEvent.y
                                    helper.touchX = 0f
                                    helper.touchY = 0f
                                    return true
                                }
                            }

                            null -> {}
                        }

                        when (helper.axis) {
                            VoiceButtonHelper.Axis.HORIZONTAL -> {
                                val c = helper.minSizePx
                                // touchX holds the dx at the last report, so the difference of the
                                // floorDiv values counts the cell boundaries crossed since then.
                                // Example with a cell of 50: touchX=0 and dx=120 gives 2 steps; a
                                // later dx=90 gives 1 − 2 = −1. The divisor must not be zero, or
                                // floorDiv throws.
                                val steps = Math.floorDiv(dx.toInt(), c) - Math.floorDiv(helper.touchX.toInt(), c)
                                if (steps != 0) {
                                    if (HapticSettings.enabled) {
                                        view.performHapticFeedback(3)
                                    }
                                    helper.recordingListener?.onStep(steps)
                                    helper.touchX = dx
                                }
                            }

                            VoiceButtonHelper.Axis.VERTICAL -> {
                                val h = helper.maxSizePx
                                // Vertical steps use the same boundary counting, with maxSizePx as
                                // the cell size and touchY as the last reported offset.
                                val steps = Math.floorDiv(dy.toInt(), h) - Math.floorDiv(helper.touchY.toInt(), h)
                                if (steps != 0) {
                                    if (HapticSettings.enabled) {
                                        view.performHapticFeedback(3)
                                    }
                                    helper.idleListener?.onStep(steps)
                                    helper.touchY = dy
                                }
                            }

                            null -> {}
                        }
                        return true
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // The result reports whether a drag happened, so the UP of a drag is
                        // consumed while the UP of a tap reaches the view and can click.
                        val idleConsumed = helper.dragging
                        helper.dragging = false
                        helper.axis = null
                        helper.touchX = 0f
                        helper.touchY = 0f
                        return idleConsumed
                    }

                    else -> return false
                }
            }

            2 -> {
                // Only a DOWN strictly outside primary's left, top, right and bottom dismisses the
                // popup and is consumed. Touches inside or on the edge, and all later events, pass
                // through.
                if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN &&
                    (motionEvent.x < (primary as LinearLayout).left ||
                            motionEvent.x > primary.right ||
                            motionEvent.y < primary.top ||
                            motionEvent.y > primary.bottom)
                ) {
                    (secondary as PopupMenuPanel).dismiss()
                    return true
                }
                return false
            }

            else -> {
                // The drag starts at touch-down, with no long press. When no helper is attached,
                // nothing happens, and the event always passes on to the view.
                if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                    val attachedHelper = (primary as SwipeTouchHelperCallback).attachedHelper
                    attachedHelper?.startDrag(secondary as RecyclerView.ViewHolder)
                }
                return false
            }
        }
    }

}
