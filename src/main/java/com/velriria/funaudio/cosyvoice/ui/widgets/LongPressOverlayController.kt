/*
 * Shows the long-press overlay and, as the finger moves, works out which zone it is in, calling
 * that zone's hint and giving one haptic tap when the finger enters it. show creates the overlay
 * view on first use and starts its looping reveal animation when the overlay becomes visible.
 * onMove measures the distance from the finger to the line segments of the view's zone policy, and
 * the three fired flags stop repeated haptics until the finger is back in the neutral zone.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import callbacks.ActionCallback
import haptics.HapticState
import com.velriria.funaudio.cosyvoice.databinding.VoicePanelBinding
import kotlin.math.max
import kotlin.math.min

class LongPressOverlayController(
    val context: Context,
    val binding: VoicePanelBinding,
) {
    /**
     * Created by the first show and then reused.
     */
    var highlightView: LongPressOverlayView? = null

    /**
     * Each flag is set by the first haptic in its zone and cleared only in NEUTRAL, so moving
     * straight from one zone to another leaves the first zone's flag set.
     */
    var cancelHapticFired = false
    var translationHapticFired = false
    var lockHapticFired = false

    var cancelZoneHint: ActionCallback? = null
    var translationZoneHint: ActionCallback? = null
    var lockZoneHint: ActionCallback? = null
    var neutralZoneHint: ActionCallback? = null
    var unlockHint: ActionCallback? = null
    var dismissHint: ActionCallback? = null

    /**
     * Reused for each onMove call, so no new array is allocated on each move.
     */
    val screenOffset = IntArray(2)
    fun show(highlight: LongPressGestureOverlay.HighlightState) {
        val hv = highlightView ?: LongPressOverlayView(context).also {
            // The view fills the longPressOverlay container in both directions.
            binding.longPressOverlay.addView(it, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            highlightView = it
        }
        hv.setHighlightState(highlight)
        val overlay = binding.longPressOverlay

        // The animation starts only when the overlay goes from hidden to visible, and any earlier
        // animator is cancelled so only one runs.
        if (overlay.visibility != View.VISIBLE) {
            highlightView?.let { view ->
                view.breathingAnimator?.cancel()
                val animator = ValueAnimator.ofFloat(0f, 1f)
                // Loops from 0 to 1 every 1500 ms at an even rate until it is cancelled.
                animator.duration = 1500L
                animator.repeatCount = ValueAnimator.INFINITE
                animator.interpolator = LinearInterpolator()
                animator.addUpdateListener(OverlayAnimationListener(view, 0))
                animator.start()
                view.breathingAnimator = animator
            }
        }
        overlay.visibility = View.VISIBLE
    }

    fun onMove(rawX: Float, rawY: Float) {
        val hv = highlightView ?: return
        hv.getLocationOnScreen(screenOffset)
        // Converts raw screen coordinates into the overlay view's own coordinates.
        val x = rawX - screenOffset[0]
        val y = rawY - screenOffset[1]

        val h = hv.zonePolicy
        val zone = if (h != null) {
            var result: LongPressZonePolicy.Zone = LongPressZonePolicy.Zone.NEUTRAL
            // The first segment within the hit radius decides the zone.
            search@ for ((pi, poly) in h.zones.withIndex()) {
                val points = poly.points
                // points holds flat x, y pairs, so wi steps by 2 and each step reads one segment,
                // from the previous point to this one.
                var wi = 2
                while (wi < points.size) {
                    val x1 = points[wi - 2]; val y1 = points[wi - 1]; val x2 = points[wi]; val y2 = points[wi + 1]
                    val dx = x2 - x1; val dy = y2 - y1
                    // t is the finger's position projected onto the segment: for (0,0) to (10,0)
                    // and a finger at (5,3), t is 0.5 and the distance is 3, which is a hit when
                    // hitRadius is 4.
                    val t = ((x - x1) * dx + (y - y1) * dy) / (dx * dx + dy * dy)
                    // Clamping t to the segment's ends measures the distance to the nearest
                    // endpoint: a finger at (15,0) gives t 1.5, which is clamped to 1, so the
                    // distance is 5.
                    val tc = max(0f, min(1f, t))
                    val dpx = x - (x1 + tc * dx)
                    val dpy = y - (y1 + tc * dy)
                    if (dpx * dpx + dpy * dpy <= h.hitRadius * h.hitRadius) {
                        // The zone comes from the polygon's index: 0 is cancel, 1 is translation,
                        // and 2 or more is lock.
                        result = when (pi) {
                            0 -> LongPressZonePolicy.Zone.CANCEL
                            1 -> LongPressZonePolicy.Zone.TRANSLATION
                            else -> LongPressZonePolicy.Zone.LOCK
                        }
                        break@search
                    }
                    wi += 2
                }
            }
            result
        } else LongPressZonePolicy.Zone.NEUTRAL

        // Each call runs the current zone's hint even when the zone has not changed; only the
        // haptic is limited to one per entry.
        when (zone) {
            LongPressZonePolicy.Zone.NEUTRAL -> {
                neutralZoneHint?.invoke()
                cancelHapticFired = false
                translationHapticFired = false
                lockHapticFired = false
            }
            LongPressZonePolicy.Zone.CANCEL -> {
                cancelZoneHint?.invoke()
                if (!cancelHapticFired) {
                    // The haptic also depends on the global HapticState switch, but the flag is
                    // set either way.
                    if (HapticState.isHapticEnabled) binding.root.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    cancelHapticFired = true
                }
            }
            LongPressZonePolicy.Zone.TRANSLATION -> {
                translationZoneHint?.invoke()
                if (!translationHapticFired) {
                    if (HapticState.isHapticEnabled) binding.root.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    translationHapticFired = true
                }
            }
            LongPressZonePolicy.Zone.LOCK -> {
                lockZoneHint?.invoke()
                if (!lockHapticFired) {
                    if (HapticState.isHapticEnabled) binding.root.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    lockHapticFired = true
                }
            }
        }
    }
}
