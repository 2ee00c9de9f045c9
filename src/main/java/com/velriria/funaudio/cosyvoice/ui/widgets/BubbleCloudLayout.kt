/*
 * Lays out circular text bubbles from fixed design coordinates scaled to fit the view, then lets
 * them drift, be dragged and be picked. addBubble stores each bubble's design x, y and diameter in
 * its layout params, and computeLayoutMetrics turns these into one scale and centering offset that
 * onMeasure and onLayout share. onLayout puts children at their static spots and seeds the bubbles
 * list with one FeedbackReason per child, holding its live center, velocity and radius.
 * applyTranslations then moves each child to its model center by translation. Touch handling drags
 * the pressed bubble and, on release, flings and selects it, while the Choreographer frame
 * callback is posted only while attached and visible.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Choreographer
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.animation.WaveFrameCallback
import app.callbacks.OnTagClickListener
import com.velriria.funaudio.cosyvoice.DispatchingClickListener
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class BubbleCloudLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs, 0) {

    companion object {
        private const val SPACING_DP = 20f
    }

    /**
     * -1 means nothing is selected. The setter restyles both the old and the new index, and
     * updateBubbleStyle ignores -1, so clearing the selection restyles only the previous bubble;
     * assigning the current value does nothing.
     */
    var selectedIndex = -1
        set(value) {
            if (value == field) return
            val oldIndex = field
            field = value
            updateBubbleStyle(oldIndex)
            updateBubbleStyle(value)
        }

    var onBubbleSelected: OnTagClickListener? = null

    /**
     * One entry per child, in child order, holding each bubble's current center in this view's
     * coordinates; onLayout rebuilds it, and touch handling and applyTranslations read it.
     */
    internal val bubbles = ArrayList<FeedbackReason>()
    /**
     * Content box (view minus padding) at the last seeding; a change forces re-seeding, and drags
     * are clamped to it.
     */
    internal val bounds = RectF()

    /**
     * True only after a seeding that had at least one child.
     */
    internal var laidOut = false
    internal var attached = false
    /**
     * Set while the frame callback is posted, so it is never posted twice.
     */
    internal var frameScheduled = false
    internal var visible = true
    internal var lastFrameTime = 0L
    internal var animationTime = 0f

    /**
     * The click listener captures the child index at add time, so bubbles must only be appended.
     * The three weights become the design x, design y and diameter, all in dp of the 393dp-wide
     * design.
     */
    fun addBubble(text: String?, startWeight: Float, endWeight: Float, centerWeight: Float) {
        val index = childCount
        val view = TextView(context)
        view.text = text
        view.gravity = Gravity.CENTER
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        view.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        view.setTextColor(view.resources.getColor(R.color.feedback_bubble_text, null))
        view.background = CircleGlowDrawable(view.context, false)
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener(DispatchingClickListener(this, index, 4))
        val lp = ExtendedMarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.offsetX = startWeight
        lp.offsetY = endWeight
        lp.scale = centerWeight
        addView(view, lp)
    }

    internal fun dpToPx(dp: Float) = dp * resources.displayMetrics.density

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams =
        ExtendedMarginLayoutParams(context, attrs)

    override fun checkLayoutParams(p: LayoutParams?): Boolean =
        p is ExtendedMarginLayoutParams

    /**
     * Smallest design y, so the topmost bubble lands at the top edge; returns 0 rather than
     * Float.MAX_VALUE when there are no bubbles.
     */
    private fun findMinTop(): Float {
        var result = Float.MAX_VALUE
        for (i in 0 until childCount) {
            val lp = getChildAt(i).layoutParams as? ExtendedMarginLayoutParams ?: continue
            result = min(result, lp.offsetY)
        }
        return if (result == Float.MAX_VALUE) 0f else result
    }

    // Fits the 393dp-wide design into the available space and centers it
    private fun computeLayoutMetrics(availableWidth: Int, availableHeight: Int): LayoutMetrics {
        // Lowest bubble bottom in design dp: its y plus its diameter.
        var contentBottomWeight = 0f
        for (i in 0 until childCount) {
            val lp = getChildAt(i).layoutParams as? ExtendedMarginLayoutParams ?: continue
            contentBottomWeight = max(contentBottomWeight, lp.offsetY + lp.scale)
        }

        val totalHeightWeight = contentBottomWeight - findMinTop()
        val widthScale = if (availableWidth > 0) {
            availableWidth / dpToPx(393f)
        } else {
            1f
        }
        // With unspecified height (passed as 0) or no vertical extent, height puts no limit on the
        // scale and width alone decides.
        val heightScale = if (availableHeight > 0 && totalHeightWeight > 0f) {
            availableHeight / dpToPx(totalHeightWeight)
        } else {
            Float.MAX_VALUE
        }
        // Example at density 2 with 786 by 450 px available and a 300dp content height: widthScale
        // is 786/786 = 1 and heightScale is 450/600 = 0.75, so scale is 0.75, offsetX is (786 −
        // 589.5)/2 = 98.25 and offsetY is 0.
        val scale = min(widthScale, heightScale)
        val offsetX = max(0f, (availableWidth - dpToPx(393f) * scale) / 2f)
        val offsetY = max(0f, (availableHeight - dpToPx(totalHeightWeight) * scale) / 2f)
        return LayoutMetrics(scale, offsetX, offsetY)
    }

    /**
     * The truncated diameter is used for both width and height and in both measure and layout, so
     * measured and laid-out sizes always agree; a negative result becomes 0.
     */
    private fun unscaledBubbleSize(childIndex: Int, metrics: LayoutMetrics): Int {
        val child = getChildAt(childIndex)
        val lp = child.layoutParams as ExtendedMarginLayoutParams
        val diameter = dpToPx(lp.scale * metrics.scale).toInt()
        return if (diameter < 0) 0 else diameter
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val availableWidth = widthSize - paddingLeft - paddingRight
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // Unspecified height becomes 0 so that only width limits the scale.
        val availableHeight = when (heightMode) {
            MeasureSpec.UNSPECIFIED -> 0
            else -> MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        }
        val metrics = computeLayoutMetrics(availableWidth, availableHeight)
        val minTopWeight = findMinTop()
        var requiredHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as? ExtendedMarginLayoutParams ?: continue

            val size = unscaledBubbleSize(i, metrics)
            val childWMS = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            val childHMS = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            child.measure(childWMS, childHMS)

            // Bottom edge in px measured from the topmost bubble; the largest one becomes the
            // wanted content height.
            val bottom = dpToPx((lp.offsetY - minTopWeight + lp.scale) * metrics.scale).toInt()
            if (bottom > requiredHeight) {
                requiredHeight = bottom
            }
        }

        val measuredHeight = when (heightMode) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            else -> View.resolveSize(requiredHeight + paddingTop + paddingBottom, heightMeasureSpec)
        }

        // Width is taken from the spec size whatever its mode.
        setMeasuredDimension(widthSize, measuredHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val availableWidth = width - paddingLeft - paddingRight
        val availableHeight = height - paddingTop - paddingBottom
        val metrics = computeLayoutMetrics(availableWidth, availableHeight)
        val minTopWeight = findMinTop()

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as? ExtendedMarginLayoutParams ?: continue
            val size = unscaledBubbleSize(i, metrics)

            // Children sit at their unmoved design spots; drift and drag act only through
            // translation, so a relayout keeps the motion.
            val cl = (paddingLeft + metrics.offsetX + dpToPx(lp.offsetX * metrics.scale)).toInt()
            val ct = (paddingTop + metrics.offsetY + dpToPx((lp.offsetY - minTopWeight) * metrics.scale)).toInt()
            val cr = cl + size
            val cb = ct + size
            child.layout(cl, ct, cr, cb)
        }

        val newLeft = paddingLeft.toFloat()
        val newTop = paddingTop.toFloat()
        val newRight = (width - paddingRight).toFloat()
        val newBottom = (height - paddingBottom).toFloat()
        val boundsChanged = !(bounds.left == newLeft && bounds.top == newTop &&
                bounds.right == newRight && bounds.bottom == newBottom)

        // Same children and same content box: keep the current bubble positions and only refresh
        // translations, so a relayout doesn't restart the motion.
        if (laidOut && bubbles.size == childCount && !boundsChanged) {
            applyTranslations()
            return
        }

        // Children or bounds changed: re-seed every bubble with its center and a random drift
        bounds.set(newLeft, newTop, newRight, newBottom)
        bubbles.clear()
        // Any press in progress would point into the rebuilt list, so the gesture is dropped.
        pressedIndex = -1
        activePointerId = -1

        for (i in 0 until childCount) {
            val child = getChildAt(i)

            // Each axis gets a random value in [-20dp, 20dp) converted to px.
            var dx = (Random.nextFloat() * 2f - 1f) * dpToPx(SPACING_DP)
            var dy = (Random.nextFloat() * 2f - 1f) * dpToPx(SPACING_DP)

            val speed = sqrt(dy * dy + dx * dx)
            val maxSpeed = dpToPx(30f)
            if (speed > maxSpeed) {
                dx = (dx / speed) * dpToPx(SPACING_DP)
                dy = (dy / speed) * dpToPx(SPACING_DP)
            }

            // The model starts exactly where layout placed the child, which is why translations
            // are zeroed to match.
            val cx = (child.left + child.right) / 2f
            val cy = (child.top + child.bottom) / 2f
            val radius = (child.right - child.left) / 2f
            bubbles.add(FeedbackReason(cx, cy, dx, dy, radius))

            child.translationX = 0f
            child.translationY = 0f
        }

        // Stays false with no children, so the next layout seeds again.
        laidOut = childCount > 0
        applyTranslations()
    }

    /**
     * Only ACTION_DOWN is checked. A hit takes the whole gesture away from the children, so their
     * click listeners don't fire, and stops the parent from intercepting the drag. Hits are tested
     * against model centers, which already include translation.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val touchX = ev.x + scrollX
            val touchY = ev.y + scrollY
            // Hit-test from the topmost bubble down
            var hitIndex = -1
            // Later children draw over earlier ones, so searching backwards finds the visible top
            // bubble when circles overlap.
            for (i in bubbles.size - 1 downTo 0) {
                val bubble = bubbles[i]
                val dx = touchX - bubble.x
                val dy = touchY - bubble.y
                if (dy * dy + dx * dx <= bubble.radius * bubble.radius) {
                    hitIndex = i
                    break
                }
            }
            if (hitIndex >= 0) {
                pressedIndex = hitIndex
                activePointerId = ev.getPointerId(0)
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = pressedIndex
        // Only a press that is active and in range is handled here; otherwise the default handling
        // runs.
        if (index < 0 || index >= bubbles.size) return super.onTouchEvent(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true

            // A lifted finger counts as a release only if it is the pointer that started the drag.
            MotionEvent.ACTION_POINTER_UP -> {
                val liftedPointerId = event.getPointerId(event.actionIndex)
                if (liftedPointerId == activePointerId) {
                    scatterBubble(index)
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // findPointerIndex gives -1 once the tracked pointer is gone, and the move is then
                // ignored.
                val activeIndex = event.findPointerIndex(activePointerId)
                if (activeIndex >= 0) {
                    val touchX = event.getX(activeIndex) + scrollX
                    val touchY = event.getY(activeIndex) + scrollY
                    val bubble = bubbles[index]
                    val minX = bounds.left + bubble.radius
                    val maxX = bounds.right - bubble.radius
                    // The center is clamped so the whole circle stays inside the content box; a
                    // bubble wider than the box is centered instead, because coerceIn throws when
                    // min exceeds max.
                    bubble.x = if (maxX > minX) touchX.coerceIn(minX, maxX) else (minX + maxX) / 2f
                    val minY = bounds.top + bubble.radius
                    val maxY = bounds.bottom - bubble.radius
                    bubble.y = if (maxY > minY) touchY.coerceIn(minY, maxY) else (minY + maxY) / 2f
                    applyTranslations()
                }
                return true
            }

            // Cancel drops the press without flinging or selecting.
            MotionEvent.ACTION_CANCEL -> {
                pressedIndex = -1
                activePointerId = -1
                return true
            }

            MotionEvent.ACTION_UP -> {
                scatterBubble(index)
                return true
            }

            else -> return super.onTouchEvent(event)
        }
    }

    /**
     * Clears the press even for an out-of-range index, then gives the bubble a fixed 20dp speed in
     * a random direction with theta in [0, 2π). For example, theta 0 gives vx = 20dp in px and vy
     * = 0.
     */
    internal fun scatterBubble(index: Int) {
        pressedIndex = -1
        activePointerId = -1

        val bubble = bubbles.getOrNull(index) ?: return
        val theta = (Random.nextDouble() * 2.0 * Math.PI).toFloat()
        val speed = dpToPx(20f)
        val angle = theta.toDouble()
        bubble.vx = cos(angle).toFloat() * speed
        bubble.vy = sin(angle).toFloat() * speed

        selectBubble(index)
    }

    /**
     * Logs and calls the listener only on a change, so picking the selected bubble again does
     * nothing; the range is checked against childCount, not the bubbles list.
     */
    internal fun selectBubble(index: Int) {
        if (index < 0 || index >= childCount) return
        if (index != selectedIndex) {
            selectedIndex = index
            Logger.d("BubbleCloudLayout", "bubble selected, index=$index")
            onBubbleSelected?.invoke(index)
        }
    }

    /**
     * Swaps in a new CircleGlowDrawable and text color for one child; non-TextView children and
     * out-of-range indices are skipped.
     */
    internal fun updateBubbleStyle(index: Int) {
        if (index < 0 || index >= childCount) return
        val child = getChildAt(index) as? TextView ?: return
        val selected = index == selectedIndex
        child.background = CircleGlowDrawable(context, selected)
        child.setTextColor(resources.getColor(if (selected) R.color.feedback_bubble_select_text else R.color.feedback_bubble_text, null))
    }

    /**
     * Timing state starts fresh on each attach, and frames start only if the view is also visible.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        lastFrameTime = 0L
        animationTime = 0f
        if (visible) scheduleFrame()
    }

    /**
     * The pending callback is removed so no frame runs while detached, and any press is dropped.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        if (frameScheduled) {
            frameScheduled = false
            Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
        lastFrameTime = 0L
        pressedIndex = -1
        activePointerId = -1
    }

    /**
     * Frames are posted only while the view is both attached and visible; hiding removes the
     * pending callback, and showing restarts frames only when attached.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (visible == isVisible) return
        visible = isVisible
        if (!visible) {
            if (frameScheduled) {
                frameScheduled = false
                Choreographer.getInstance().removeFrameCallback(frameCallback)
            }
            lastFrameTime = 0L
        } else if (attached) {
            scheduleFrame()
        }
    }

    internal fun scheduleFrame() {
        if (frameScheduled) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * Translation is model center minus laid-out center: a child laid out centered at (100, 100)
     * with its bubble at (130, 90) gets (30, −10). The count is capped at childCount in case the
     * two lists differ in length.
     */
    internal fun applyTranslations() {
        val count = bubbles.size.coerceAtMost(childCount)
        for (i in 0 until count) {
            val child = getChildAt(i)
            val bubble = bubbles[i]
            child.translationX = bubble.x - ((child.left + child.right) / 2f)
            child.translationY = bubble.y - ((child.top + child.bottom) / 2f)
        }
    }

    /**
     * -1 means no bubble is pressed and no pointer is tracked.
     */
    internal var pressedIndex = -1
    internal var activePointerId = -1
    /**
     * Created once, so the same instance can be both posted and removed.
     */
    internal val frameCallback = WaveFrameCallback(1, this)
}
