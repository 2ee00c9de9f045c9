/*
 * Shows tag chips placed around a rotatable sphere in front of a GlowRingView background, in a
 * frame whose height follows its width. A drag past the touch slop takes the gesture from the
 * chips. Each move becomes a small pitch and yaw applied to one shared 3x3 rotation matrix, then
 * the chips are re-laid out from that matrix and it is copied into the background's particle
 * field. Layout derives a scale from the width that sizes both the background shaders and the chip
 * projection. Selection styling and click reporting are driven from outside through setSelectedTag
 * and onChipClick.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TagCount
import com.velriria.funaudio.cosyvoice.tools.Logger
import app.callbacks.OnTagClickListener
import app.dispatch.ActionDispatcher
import java.util.Arrays
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class TagStarmapView(context: Context) : FrameLayout(context, null, 0) {

    private val starView = GlowRingView(context)
    val tagViews = mutableListOf<TextView>()
    var tags: List<TagCount> = emptyList()
    private var selectedTag: String? = null
    var onTagClickListener: OnTagClickListener? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var scale = 1f

    /**
     * Holds the accumulated rotation as nine floats in its target array, starting from the
     * identity. layoutTags projects through it, and each drag step updates it in place.
     */
    private val rotationMatrix = ActionDispatcher(11, floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f))

    init {
        clipChildren = true
        clipToPadding = true
        addView(starView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * The height is forced to the width times 1.221374, truncated, whatever the parent allowed; a
     * 1000-pixel width measures 1221 pixels high.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = (w * 1.221374f).toInt()
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        setMeasuredDimension(w, h)
    }

    /**
     * Chips keep their taps until the finger moves beyond touchSlop in x or y. From then on the
     * frame intercepts, receives the rest of the stream in onTouchEvent, and asks the parent not
     * to intercept.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y
                lastX = ev.x; lastY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    val dx = Math.abs(ev.x - downX)
                    val dy = Math.abs(ev.y - downY)
                    if (dx > touchSlop || dy > touchSlop) {
                        dragging = true
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }
                if (dragging) return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * A DOWN arrives here only when no chip consumed it, so dragging starts at once without a slop
     * check.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; lastX = ev.x; lastY = ev.y
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return super.onTouchEvent(ev)
                val sens = 3.1415927f
                val w = width
                val h = height
                if (w > 0 && h > 0) {
                    // A drag across the full width or height turns by pi radians, so on a
                    // 1000-pixel-wide view a 250-pixel move right yaws by pi/4. The vertical delta
                    // is negated so an upward drag gives a positive pitch.
                    val dxRot = (ev.x - lastX) / w.toFloat() * sens
                    val dyRot = -(ev.y - lastY) / h.toFloat() * sens

                    // Rotate the tag sphere in place: pitch from the vertical
                    // drag, yaw from the horizontal drag.
                    val rx = rotationMatrix
                    val cosX = cos(dyRot.toDouble()).toFloat()
                    val sinX = sin(dyRot.toDouble()).toFloat()
                    val cosY = cos(dxRot.toDouble()).toFloat()
                    val sinY = sin(dxRot.toDouble()).toFloat()
                    // The stored matrix, with rows m[0..2], m[3..5] and m[6..8], is pre-multiplied
                    // by the pitch rotation times the yaw rotation, so each step turns on top of
                    // all earlier ones. The old values are cached first because every new row
                    // reads the old rows.
                    val cxCo = sinX * sinY; val cxMx = -sinX * cosY
                    val cyCo = -cosX * sinY; val cyMx = cosX * cosY
                    val m = rx.target as FloatArray
                    val m0 = m[0]; val m1 = m[1]; val m2 = m[2]
                    val m3 = m[3]; val m4 = m[4]; val m5 = m[5]
                    val m6 = m[6]; val m7 = m[7]; val m8 = m[8]
                    m[0] = cosY * m0 + sinY * m6
                    m[1] = cosY * m1 + sinY * m7
                    m[2] = cosY * m2 + sinY * m8
                    m[3] = cxMx * m6 + (cosX * m3 + cxCo * m0)
                    m[4] = cxMx * m7 + (cosX * m4 + cxCo * m1)
                    m[5] = cxMx * m8 + (cosX * m5 + cxCo * m2)
                    m[6] = cyMx * m6 + (sinX * m3 + cyCo * m0)
                    m[7] = cyMx * m7 + (sinX * m4 + cyCo * m1)
                    m[8] = cyMx * m8 + (sinX * m5 + cyCo * m2)
                    // The last point advances only after a step is applied, so the next move
                    // rotates by its own delta.
                    lastX = ev.x; lastY = ev.y
                    layoutTags()
                    // Keep the background field's rotation in step with the tags.
                    val particles = starView.particleField
                    // When the matrices already match, the copy and the redraw are skipped.
                    if (Arrays.equals(particles.target as FloatArray, m)) return true
                    System.arraycopy(m, 0, particles.target as FloatArray, 0, 9)
                    starView.invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
                return super.onTouchEvent(ev)
            }
        }
        return super.onTouchEvent(ev)
    }

    /**
     * scale is the width over 393, so a 1080-pixel width gives about 2.75. The background shaders
     * are rebuilt only when that value changes or the background is not yet ready.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val w = right - left
        if (w <= 0) return
        scale = w.toFloat() / 393f
        if (scale != starView.scale || !starView.isReady) {
            starView.scale = scale
            starView.updateShaders()
            starView.invalidate()
        }
        layoutTags()
    }

    /**
     * Chips are paired with tags by position, and all of them are restyled when the selection
     * changes; setting the same value does nothing.
     */
    fun setSelectedTag(tag: String?) {
        if (selectedTag != tag) {
            Logger.i("TagStarmapStarView", "selection from=$selectedTag to=$tag reason=external")
            selectedTag = tag
            tagViews.forEachIndexed { i, tv ->
                val meta = tags.getOrNull(i)
                applyChipStyle(tv, meta?.tag == selectedTag)
            }
        }
    }

    /** Reports a tapped chip's tag to the module (StarmapCallback kind 0). */
    fun onChipClick(tag: String) {
        onTagClickListener?.invoke(tag)
    }

    /**
     * Each call builds a new rounded background with a 12 dp corner radius. The selected style is
     * a plain fill with bold text; the unselected one adds a 1 dp border and normal text.
     */
    fun applyChipStyle(view: TextView, selected: Boolean) {
        val d = resources.displayMetrics.density
        view.background = GradientDrawable().apply {
            cornerRadius = 12f * d
            if (selected) {
                setColor(ContextCompat.getColor(context, R.color.tag_bg_selected))
            } else {
                setColor(ContextCompat.getColor(context, R.color.tag_bg))
                setStroke((1f * d).toInt(), ContextCompat.getColor(context, R.color.tag_border))
            }
        }
        view.setTextColor(ContextCompat.getColor(context, if (selected) R.color.tag_text_selected else R.color.text_primary))
        view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Does nothing when there are no chips or the scale is not positive. Otherwise each chip is
     * measured at its natural size and centred on the point projected for its index.
     */
    private fun layoutTags() {
        if (tagViews.isEmpty() || scale <= 0f) return
        for (v in tagViews) {
            v.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
        }
        val count = tagViews.size
        val d = rotationMatrix
        val rx = 232f * scale
        val ry = 232f * scale
        val rz = 128f * scale
        val proj = FloatArray(3)
        for ((i, tv) in tagViews.withIndex()) {
            // The projection takes the index, the chip count, the three scaled sizes and the
            // rotation, and writes x, y and depth into proj.
            KeyViewUtils.projectSpherePoint(i, count, rx, ry, rz, d, proj)
            val px = proj[0]; val py = proj[1]; val pz = proj[2]
            // Depth maps to opacity: a pz of 1 gives 1, 0 gives 0.72, and -1 gives 0.44, which is
            // clamped up to 0.45.
            val alpha = (0.72f + 0.28f * pz).coerceIn(0.45f, 1f)
            val w = tv.measuredWidth
            val h = tv.measuredHeight
            val left = (px - w / 2f).toInt()
            val top = (py - h / 2f).toInt()
            tv.layout(left, top, left + w, top + h)
            tv.alpha = alpha
            // Reusing the opacity as z draws nearer, more opaque chips above farther ones.
            tv.z = alpha
        }
    }

    companion object {
        /**
         * About 2.39996 radians, roughly 137.5 degrees.
         */
        @JvmField
        val GOLDEN_ANGLE: Float = (3f - sqrt(5f)) * 3.1415927f
    }
}
