/*
 * A ScrollView that handles vertical drags itself, stretches the content past either edge with a
 * rubber-band effect, and springs it back on release. dispatchTouchEvent sees every gesture first.
 * It feeds a VelocityTracker and sets dragging once vertical movement passes the touch slop. After
 * that, onInterceptTouchEvent takes the gesture from children, and onTouchEvent scrolls, adds to
 * overscrollOffset and flings. draw shifts the whole canvas by overscrollOffset, and springBack
 * animates it back to zero. The tracker is created on each down and recycled on up, on cancel or
 * on detach.
 */
package com.velriria.funaudio.cosyvoice.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.ScrollView
import kotlin.math.abs
import androidx.core.math.MathUtils

class HomeScrollView(
    context: Context,
    attrs: AttributeSet?
) : ScrollView(context, attrs, 0) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity

    /**
     * The down position is used only for the slop test; lastTouchY is the reference point for each
     * move's scroll delta.
     */
    private var downX = 0f
    private var downY = 0f
    private var lastTouchY = 0
    private var dragging = false
    private var velocityTracker: VelocityTracker? = null
    /**
     * Pixels the drawn content is shifted. A positive value moves it down past the top edge and a
     * negative value moves it up past the bottom, up to 35% of the height each way.
     */
    private var overscrollOffset = 0f
    private var bounceAnimator: ValueAnimator? = null

    /**
     * Any running bounce is cancelled first so two animators never write overscrollOffset at once;
     * the new one eases the current offset to zero over 260 ms and redraws on each step.
     */
    private fun springBack() {
        if (overscrollOffset == 0f) return
        bounceAnimator?.cancel()
        bounceAnimator = null
        bounceAnimator = ValueAnimator.ofFloat(overscrollOffset, 0f).apply {
            duration = 260L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                overscrollOffset = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastTouchY = ev.y.toInt()
                dragging = false
                // A tracker left from an earlier gesture that never ended is recycled before a new
                // one is obtained.
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().apply { addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                if (!dragging) {
                    val dx = abs(ev.x - downX)
                    val dy = abs(ev.y - downY)
                    // A drag starts only when the finger has moved more than the slop vertically
                    // and more vertically than horizontally; with a slop of 16, dy 20 and dx 5
                    // starts one, but dy 20 and dx 30 does not.
                    if (dy > touchSlop && dy > dx) {
                        dragging = true
                        // Resetting lastTouchY here keeps the slop distance out of the first
                        // scroll step.
                        lastTouchY = ev.y.toInt()
                        requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                velocityTracker?.addMovement(ev)
            }
        }
        // Events still go through normal dispatch, so children and the base scroll view see them
        // too.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Once dragging is set, children lose the gesture and the remaining events arrive at
     * onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        dragging || super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val y = ev.y.toInt()
                // A positive dy means the finger moved up, which scrolls toward larger scrollY.
                val dy = lastTouchY - y
                if (dy != 0) {
                    val before = scrollY
                    scrollBy(0, dy)
                    // Leftover is the part of dy that scrollBy could not apply at an edge; at the
                    // bottom with dy 30 and only 10 px of room, leftover is 20 and the offset
                    // drops by 8.
                    val leftover = dy - (scrollY - before)
                    if (leftover != 0) {
                        bounceAnimator?.cancel()
                        bounceAnimator = null
                        // Rubber-band: pixels past the edge count fewer.
                        overscrollOffset = MathUtils.clamp(
                            overscrollOffset - leftover * 0.4f,
                            -(height * 0.35f),
                            height * 0.35f
                        )
                        postInvalidateOnAnimation()
                    }
                }
                lastTouchY = y
                return true
            }
            MotionEvent.ACTION_UP -> {
                val tracker = velocityTracker
                if (tracker != null) {
                    tracker.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                    val vy = tracker.yVelocity.toInt()
                    // Velocity is in pixels per second, capped at the maximum, and is negated
                    // because an upward finger (negative vy) scrolls toward larger scrollY.
                    if (abs(vy) > minFlingVelocity) fling(-vy)
                }
                // springBack runs after fling, so the content can keep scrolling while the offset
                // returns to zero.
                springBack()
                dragging = false
                velocityTracker?.recycle()
                velocityTracker = null
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                springBack()
                dragging = false
                velocityTracker?.recycle()
                velocityTracker = null
                return true
            }
        }
        return true
    }

    override fun draw(canvas: Canvas) {
        // With no offset, drawing takes the plain path without saving the canvas.
        if (overscrollOffset == 0f) {
            super.draw(canvas)
        } else {
            canvas.save()
            canvas.translate(0f, overscrollOffset)
            super.draw(canvas)
            canvas.restore()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops the animator's listener from invalidating a detached view.
        bounceAnimator?.cancel()
        bounceAnimator = null
        velocityTracker?.recycle()
        velocityTracker = null
    }

    companion object {
        private const val DEFAULT_SCROLL_OFFSET = 0
    }
}
