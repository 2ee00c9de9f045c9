/*
 * Implements a swipe-to-reveal row: the content slides left while a menu pinned to the end edge
 * slides in beside it. A gesture is claimed once horizontal travel passes the touch slop and
 * exceeds vertical travel. The content then follows the finger through applyOffset, and on release
 * the row animates fully open or closed by fling speed or the halfway point. maxOffset is known
 * only after layout; listener fires when a drag starts and stateCallback when a settle ends.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.animation.doOnEnd
import androidx.core.math.MathUtils
import app.callbacks.OnTagClickListener
import kotlin.math.abs
import kotlin.math.max

class SwipeRevealLayout(
    context: Context,
    private val extraDp: Float,
    private val listener: ((Any?) -> Unit)?,
    private val stateCallback: OnTagClickListener?
) : FrameLayout(context) {

    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    private var contentView: View? = null
    private var menuView: ViewGroup? = null
    private var velocityTracker: VelocityTracker? = null

    /**
     * Full reveal distance in pixels, zero until a layout with a menu has run.
     */
    private var maxOffset = 0f
    /**
     * Leftward shift of the content, kept in 0..maxOffset by applyOffset; any value above zero
     * counts as open.
     */
    private var currentOffset = 0f
    /**
     * dragLast holds the down y and dragStart the down x.
     */
    private var dragLast = 0f
    private var dragStart = 0f
    private var startOffset = 0f
    private var isDragging = false

    fun setMenuView(e: ViewGroup) {
        menuView = e
        val fVar = e.layoutParams as? LayoutParams ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        fVar.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        addView(e, fVar)
    }

    fun setContentView(d: View) {
        contentView = d
        addView(d, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Animates the offset to f over 180 ms; when it is already there, stateCallback is reported at
     * once, so every call ends in one callback.
     */
    fun animateTo(f: Float) {
        if (currentOffset == f) {
            stateCallback?.invoke(this)
            return
        }
        animate().cancel()
        val valueAnimatorOfFloat = ValueAnimator.ofFloat(currentOffset, f)
        valueAnimatorOfFloat.duration = 180L
        valueAnimatorOfFloat.interpolator = DecelerateInterpolator()
        valueAnimatorOfFloat.addUpdateListener(OverlayAnimationListener(this, 1))
        valueAnimatorOfFloat.doOnEnd { stateCallback?.invoke(this) }
        valueAnimatorOfFloat.start()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // The down is not consumed here, so children still get it; interception starts only
            // once a horizontal drag is recognized.
            MotionEvent.ACTION_DOWN -> {
                dragStart = ev.x
                dragLast = ev.y
                this.startOffset = currentOffset
                isDragging = false
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.addMovement(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                // dy holds horizontal travel and dx vertical travel.
                val dy = ev.x - dragStart
                val dx = ev.y - dragLast
                if (!isDragging && abs(dy) > touchSlop && abs(dy) > abs(dx)) {
                    isDragging = true
                    // Keeps ancestors from taking over the gesture once the row is dragging.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    listener?.invoke(this)
                }
                if (isDragging) return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val fVar = menuView ?: return
        val width = fVar.width.toFloat()
        val f = resources.displayMetrics.density
        val f3 = this.extraDp
        // For example, a 120 px menu with extraDp 8 at density 2 gives a maxOffset of 136.
        val f4 = width + (f * f3)
        this.maxOffset = f4
        // Re-clamps the current offset in case the menu shrank.
        applyOffset(this.currentOffset.coerceAtMost(f4))
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragStart = ev.x
                dragLast = ev.y
                this.startOffset = currentOffset
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.addMovement(ev)
                // Returning true keeps the rest of the gesture coming here when no child took the
                // down.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                val dy = ev.x - dragStart
                val dx = ev.y - dragLast
                if (!isDragging && abs(dy) > touchSlop && abs(dy) > abs(dx)) {
                    isDragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    listener?.invoke(this)
                }
                if (isDragging) {
                    // A leftward drag makes dy negative and so raises the offset; applyOffset
                    // clamps it.
                    applyOffset(this.startOffset - dy)
                    return true
                }
                return super.onTouchEvent(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (isDragging) {
                    isDragging = false
                    velocityTracker?.addMovement(ev)
                    velocityTracker?.computeCurrentVelocity(1000)
                    val xVelocity = velocityTracker?.xVelocity ?: 0f
                    // Flings faster than 600 px/s pick the direction. Otherwise the row snaps to
                    // the nearer end, so releasing at 70 of 136 opens it, since 70 > 68.
                    val f = when {
                        xVelocity < -600f -> maxOffset
                        xVelocity > 600f -> 0f
                        else -> if (currentOffset > maxOffset / 2f) maxOffset else 0f
                    }
                    animateTo(f)
                    velocityTracker?.recycle()
                    velocityTracker = null
                    return true
                }
                velocityTracker?.recycle()
                velocityTracker = null
                // A tap on an open row closes it instead of passing the click on.
                if (isOpen && ev.actionMasked == MotionEvent.ACTION_UP) {
                    closeIfOpen(this)
                    return true
                }
                return super.onTouchEvent(ev)
            }
        }
        return super.onTouchEvent(ev)
    }

    fun applyOffset(f: Float) {
        // max keeps the upper bound non-negative, so the clamp range stays valid before layout.
        val fClamp = MathUtils.clamp(f, 0f, max(this.maxOffset, 0f))
        this.currentOffset = fClamp
        contentView?.translationX = -fClamp
        // The menu sits maxOffset to the right when closed and at its laid-out place when fully
        // open, moving in step with the content.
        menuView?.translationX = this.maxOffset - this.currentOffset
    }

    val isOpen: Boolean
        get() = this.currentOffset > 0f

    companion object {
        @JvmStatic
        fun closeIfOpen(layout: SwipeRevealLayout) {
            if (!layout.isOpen) return
            layout.animateTo(0f)
        }
    }
}
