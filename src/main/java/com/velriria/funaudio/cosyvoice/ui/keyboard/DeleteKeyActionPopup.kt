/*
 * Shows a floating capsule with an icon and a one-line label beside an anchor view, above it for
 * Direction.UP and below it for DOWN, and tells a caller whether a raw screen Y lies in the swipe
 * zone the capsule covers. show builds the view tree once. On every call it then rebinds the icon
 * and label, measures the frame, clamps a screen position, and either shows or moves the same
 * PopupWindow. It records the visible capsule in popupBounds, which isInsideSwipeZone reads, so a
 * failed show leaves the earlier bounds in place. Callers keep highlighted in step with
 * applyHighlight, and dismissPopup clears it.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import com.velriria.funaudio.cosyvoice.R
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlin.math.max
import kotlin.math.min

/* ===================== Popup Controller ===================== */

/**
 * 删除键操作胶囊（上滑/下滑时显示）。
 * 无参构造的实例只用于生成轮廓路径。
 *
 * Build copy: the capsule the delete key's swipe shows. The outline path built from Material's
 * shape internals (buildOutlinePath, which nothing calls) stays in the whole file in src/pending/java.
 */
internal class DeleteKeyActionPopup() {

    /**
     * Only the secondary constructor sets this, so an instance made with no arguments has it
     * uninitialised. On such an instance, any call that reaches dpToPx or a view constructor
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    constructor(context: Context) : this() {
        this.context = context
    }

    enum class Direction { UP, DOWN }

    /**
     * Created on the first show and kept after dismissal, so later shows reuse one window and only
     * change its size and position.
     */
    var popupWindow: PopupWindow? = null
        private set
    private var popupContainer: FrameLayout? = null
    private var popupFrame: FrameLayout? = null
    private var contentLayout: LinearLayout? = null
    private var iconView: ImageView? = null
    private var labelView: TextView? = null
    var direction: Direction = Direction.UP
        private set
    /**
     * show and dismissPopup reset this to false. Callers set it when the finger crosses the swipe
     * zone and pass the same value to applyHighlight.
     */
    var highlighted = false

    /**
     * Screen-space rectangle of the visible capsule, without shadow padding or bleed. It is
     * written only after a show succeeds.
     */
    private val popupBounds = Rect()
    private val anchorRect = Rect()
    private val locationBuffer = IntArray(2)

    /**
     * Builds the owner rectangle from the anchor's on-screen position and size, so the capsule
     * centres on the anchor. No insets are passed, so horizontal clamping uses only screen padding
     * and screen width.
     */
    fun showAnchoredTo(anchor: View, direction: Direction, iconRes: Int, label: String) {
        anchor.getLocationOnScreen(locationBuffer)
        val left = locationBuffer[0]
        val top = locationBuffer[1]
        anchorRect.set(left, top, left + anchor.width, top + anchor.height)
        show(anchor, anchorRect, direction, iconRes, label, null)
    }

    fun show(anchor: View, ownerBounds: Rect, direction: Direction, @DrawableRes iconRes: Int, label: String, insets: Rect?) {
        this.direction = direction
        highlighted = false
        // contentLayout guards lazy construction: the views are built once and every later call
        // reuses them.
        if (contentLayout == null) {
            val container = FrameLayout(context).apply {
                clipChildren = false
                clipToPadding = false
            }
            val shadowOffset = dpToPx(4f)
            val shadowSpread = dpToPx(3f)
            val reservedVertical = dpToPx(5f)
            val horizontalPadding = dpToPx(2f)

            // The padding is uneven. Left and right each get 2 dp plus the 4 dp shadow offset, the
            // top gets 2 dp plus 3 dp of spread, and the bottom gets 2 dp plus 5 dp, leaving room
            // around the row for the background drawable.
            val content = FrameLayout(context).apply {
                setPadding(
                    horizontalPadding + shadowOffset,
                    horizontalPadding + shadowSpread,
                    horizontalPadding + shadowOffset,
                    horizontalPadding + reservedVertical
                )
                background = KeyShadowDrawable(this@DeleteKeyActionPopup, this, shadowOffset, shadowSpread, reservedVertical)
            }

            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(12f), dpToPx(8f), dpToPx(12f), dpToPx(8f))
            }

            val icon = ImageView(context).apply {
                val size = dpToPx(20f)
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = dpToPx(4f)
                }
            }
            val text = TextView(context).apply {
                setTextColor(context.getColor(R.color.delete_popup_foreground))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                includeFontPadding = false
                maxLines = 1
            }
            row.addView(icon)
            row.addView(text)
            content.addView(row, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(36f)))
            container.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

            popupContainer = container
            popupFrame = content
            contentLayout = row
            iconView = icon
            labelView = text
        }

        val container = popupContainer ?: return
        val frame = popupFrame ?: return
        iconView?.setImageResource(iconRes)
        labelView?.text = label

        // Every show starts with idle colours and no scaling, to match highlighted being reset
        // above.
        applyHighlight(false, direction)

        // UNSPECIFIED on both axes lets the frame report its natural size, and every size below is
        // derived from that.
        frame.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val shadowOffset = dpToPx(4f)
        val shadowSpread = dpToPx(3f)
        val shadowScale = 0.049999952f
        val margin = dpToPx(6f)
        val screenPadding = dpToPx(12f)

        // The visible capsule leaves out part of the padding. For example, at density 3 a 240 px
        // wide frame gives 240 − 12 − 12 = 216 px.
        val visibleWidth = frame.measuredWidth - shadowOffset - dpToPx(4f)
        val visibleHeight = frame.measuredHeight - shadowSpread - dpToPx(5f)
        // Bleed is half of shadowScale times the frame size, plus one pixel. For example, a 200 px
        // frame gives 4.99, truncated to 4, plus 1 = 5 px per side. That exceeds the growth on
        // each side when applyHighlight scales the frame by 1.05 about its centre, so the enlarged
        // frame still fits in the window.
        val bleedX = ((frame.measuredWidth * shadowScale) / 2f).toInt() + 1
        val bleedY = ((frame.measuredHeight * shadowScale) / 2f).toInt() + 1
        container.setPadding(bleedX, bleedY, bleedX, bleedY)

        val width = frame.measuredWidth + bleedX * 2
        val height = frame.measuredHeight + bleedY * 2

        val screenWidth = context.resources.displayMetrics.widthPixels
        val keyboardBounds = insets
        // With no insets, the left limit falls back to screenPadding and the right limit to the
        // screen width.
        val minLeft = keyboardBounds?.left ?: screenPadding
        val maxRight = keyboardBounds?.right ?: screenWidth
        val maxLeft = min(screenWidth - visibleWidth - screenPadding, maxRight - visibleWidth)
        val resolvedMinLeft = max(screenPadding, minLeft)
        // Raised to at least resolvedMinLeft, because coerceIn throws when given an inverted
        // range.
        val resolvedMaxLeft = max(resolvedMinLeft, maxLeft)

    val popupWidth = width
    val popupHeight = height

        // Centres the capsule on the owner, then clamps it. For example, with screen 1080, padding
        // 36, visibleWidth 300 and owner centre 1000, the result 850 is clamped to min(744, 780) =
        // 744.
        val leftPosition = (ownerBounds.centerX() - visibleWidth / 2).coerceIn(resolvedMinLeft, resolvedMaxLeft)

        // Only the top edge is clamped, to screenPadding, so a DOWN capsule near the screen bottom
        // is not pushed back up.
        val topPosition = max(
            screenPadding,
            if (direction == Direction.UP) ownerBounds.top - visibleHeight - margin else ownerBounds.bottom + margin
        )

        // The popup takes no focus and no touches, so it cannot take the ongoing gesture away from
        // the key. With clipping off, the window may extend past the screen edges.
        val popup = popupWindow ?: PopupWindow(container, popupWidth, popupHeight, false).also { popupWindow = it }
        popup.width = popupWidth
        popup.height = popupHeight
        popup.isClippingEnabled = false
        popup.isTouchable = false

        // The screen target is converted by subtracting the anchor window's own screen offset,
        // which is found as screen location minus in-window location.
        val anchorLocation = IntArray(2)
        anchor.getLocationInWindow(anchorLocation)
        val anchorScreenLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorScreenLocation)

        val containerOffsetX = bleedX
        val containerOffsetY = bleedY
        // Moves the window left and up by the shadow offset or spread plus the container padding,
        // so the visible capsule begins at leftPosition and topPosition.
        val targetX = leftPosition - shadowOffset - containerOffsetX
        val targetY = topPosition - shadowSpread - containerOffsetY
        val windowX = targetX - (anchorScreenLocation[0] - anchorLocation[0])
        val windowY = targetY - (anchorScreenLocation[1] - anchorLocation[1])

        // If showing or updating throws, for instance because the anchor's window has gone away,
        // the error is logged and the call ends before popupBounds changes.
        try {
            if (popup.isShowing) {
                popup.update(windowX, windowY, popupWidth, popupHeight)
            } else {
                popup.showAtLocation(anchor, Gravity.NO_GRAVITY, windowX, windowY)
            }
        } catch (expected: Exception) {
            Logger.e("DeleteKeyActionPopup", "deletePopup: show failed cause=bad_token", expected)
            return
        }

        popupBounds.set(leftPosition, topPosition, leftPosition + visibleWidth, topPosition + visibleHeight)
    }

    /**
     * Truncates toward zero. For example, 4 dp at density 2.75 becomes 11 px.
     */
    private fun dpToPx(dp: Float): Int = (dp * context.resources.displayMetrics.density).toInt()

    /**
     * Keeps popupWindow for reuse. Errors from dismiss are logged and ignored, and highlighted is
     * cleared either way.
     */
    fun dismissPopup() {
        try {
            popupWindow?.dismiss()
        } catch (expected: Exception) {
            Logger.e("DeleteKeyActionPopup", "deletePopup: dismiss failed cause=already_detached", expected)
        }
        highlighted = false
    }

    /**
     * Tests only the vertical axis against the last successful popupBounds. For UP, the finger
     * counts as inside at or above the capsule's bottom edge; for DOWN, at or below its top edge,
     * wherever it is horizontally.
     */
    fun isInsideSwipeZone(rawY: Float): Boolean = when (direction) {
        Direction.UP -> rawY <= popupBounds.bottom
        Direction.DOWN -> rawY >= popupBounds.top
    }

    /**
     * Builds a fresh rounded background on each call. direction picks the colour pair and active
     * picks one colour from it; active also scales the frame to 1.05. Icon tint and text colour
     * stay the same in both states.
     */
    fun applyHighlight(active: Boolean, direction: Direction) {
        val backgroundColor = when (direction) {
            Direction.UP -> if (active) R.color.delete_popup_up_active else R.color.delete_popup_up_idle
            Direction.DOWN -> if (active) R.color.delete_popup_down_active else R.color.delete_popup_down_idle
        }
        val highlightForeground = R.color.delete_popup_foreground
        val drawable = GradientDrawable().apply {
            cornerRadius = dpToPx(12f).toFloat()
            setColor(context.getColor(backgroundColor))
        }
        val scale = if (active) 1.05f else 1f
        contentLayout?.background = drawable
        popupFrame?.scaleX = scale
        popupFrame?.scaleY = scale
        iconView?.setColorFilter(context.getColor(highlightForeground))
        labelView?.setTextColor(context.getColor(highlightForeground))
    }
}
