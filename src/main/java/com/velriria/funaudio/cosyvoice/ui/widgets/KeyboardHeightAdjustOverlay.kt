/*
 * Translucent overlay for the input method that lets the user resize the keyboard by dragging: a
 * 32dp strip at the top and bottom of a card changes its height and bottom gap, and two side
 * handles change the left and right insets. Each touch listener routes to a vertical or horizontal
 * handler that clamps the finger offset, writes the result into the shared KeyboardHeightManager,
 * notifies its listeners and resizes the card through applyContentHeight or applyWidthInsets.
 * Height changes apply live on every move, while width insets are shown live but written back to
 * the manager and saved only on ACTION_UP. refreshHandleAlpha enables or dims the reset button
 * from the manager's state after height changes.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.callbacks.OnTagClickListener
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import listeners.HeightChangeListener
import kotlin.math.abs

class KeyboardHeightAdjustOverlay(service: FunAudioInputMethodService) : FrameLayout(service) {

    // ── 参数：布局 ──
    @JvmField
    var leftInset = 0
    /**
     * Together with leftInset, the committed horizontal insets in px: each horizontal drag adds
     * its offset to these start values, and they change only on ACTION_UP, read back from the
     * card's margins.
     */
    @JvmField
    var rightInset = 0

    // ── 卡片与按钮 ──
    private var contentView: LinearLayout
    /**
     * Views of the primary (reset) button, captured by createButton so refreshHandleAlpha can
     * disable and dim it.
     */
    private var buttonView: LinearLayout? = null
    private var iconView: ImageView? = null
    private var labelView: TextView? = null
    var titleView: TextView? = null
    var hintView: TextView? = null

    // ── 左右热区（拖拽控件） ──
    private var leftHotArea: FrameLayout
    private var rightHotArea: FrameLayout

    // ── 拖拽状态 ──
    @JvmField
    var lastAppliedHeight: Int = 0
    /**
     * Shared height state; until it is set, vertical drags record zero start values and their
     * moves are refused, and horizontal drags are shown but not saved.
     */
    @JvmField
    var heightManager: KeyboardHeightManager? = null
    /**
     * Cast to HeightChangeListener when a horizontal drag ends, and its insetsCallback receives
     * the final insets.
     */
    @JvmField
    var listener: OverlayListener? = null
    private var downRawX: Float = 0f
    private var downRawY: Float = 0f
    /**
     * Manager height at ACTION_DOWN, the base for the top-edge offset.
     */
    private var downHeight: Int = 0
    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL; a MOVE while it is false is refused.
     */
    @JvmField
    var dragging = false
    /**
     * Bottom gap at ACTION_DOWN; downBottomLimit is downHeight plus this, the fixed total that a
     * bottom drag splits between height and gap.
     */
    private var downBottomInset = 0
    private var downBottomLimit = 0
    /**
     * Pixels subtracted from the manager height when sizing the card and added to the bottom-drag
     * displacement; it is only read here.
     */
    @JvmField
    var dragOffset = 0

    // 仅在越界首次发生时记录一次日志，每次 ACTION_DOWN 重置。
    private var rangeWarned = false

    // 按下时本视图在屏幕上的 Y 坐标，每次 ACTION_DOWN 刷新。
    private var downScreenY = 0f

    // ── 颜色 ──
    private val hotAreaIconColor = Color.parseColor("#E8E8E8")
    private val buttonFillColor = Color.parseColor("#FFFFFF")
    private val buttonIconColor = Color.parseColor("#09090B")

    /**
     * Selects which handler a touch goes to and the sign of its offset.
     */
    private enum class DragEdge { TOP, BOTTOM, LEFT, RIGHT }

    private enum class DragAxis { VERTICAL, HORIZONTAL }

    /**
     * Builds the view tree once: the card holds a 32dp top strip, a weighted spacer, the button
     * row, an equal-weight spacer and a 32dp bottom strip, so the buttons stay centered at any
     * card height; the side handles are added after the card, so they are drawn above it and
     * receive touches first.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)
        visibility = GONE
        // Being clickable makes the overlay consume touches, so they do not pass to views beneath
        // it.
        isClickable = true
        isFocusable = true

        // ── 卡片容器（L1，黑色半透明背景）──
        contentView = LinearLayout(context)
        contentView.orientation = LinearLayout.VERTICAL
        contentView.gravity = Gravity.CENTER_HORIZONTAL
        contentView.setBackgroundColor(Color.argb(166, 0, 0, 0))

        // MATCH_PARENT is only the initial height; applyContentHeight replaces it.
        var lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        lp.gravity = Gravity.TOP
        addView(contentView, lp)

        // ── 上热区：垂直拖拽（高度图标）──
        val topArc = FrameLayout(context)
        topArc.setOnTouchListener(DragEdgeTouchListener(DragEdge.TOP))
        val topIcon = createHotAreaIcon(true)
        var iconLp = LayoutParams(dpToPx(26f), dpToPx(26f))
        iconLp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        topArc.addView(topIcon, iconLp)
        contentView.addView(topArc, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(32f)))

        // ── 弹性空白（填充 CONTENT_AREA 中间）──
        val topSpacer = View(context)
        contentView.addView(topSpacer, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // ── L2 按钮行（72dp 间距）──
        val buttonRow = LinearLayout(context)
        buttonRow.orientation = LinearLayout.HORIZONTAL
        buttonRow.gravity = Gravity.CENTER
        contentView.addView(buttonRow, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Reset is created as primary, so its views are the ones refreshHandleAlpha controls; the
        // 72dp end margin separates it from save.
        val resetButton = createButton(R.drawable.ic_keyboard_reset, context.getString(R.string.keyboard_reset), true, TextViewAssigner(this, 0), KeyboardHeightAction(this, 0))
        val resetLp = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        resetLp.marginEnd = dpToPx(72f); buttonRow.addView(resetButton, resetLp)

        val saveButton = createButton(R.drawable.ic_keyboard_save, context.getString(R.string.keyboard_save), false, TextViewAssigner(this, 1), KeyboardHeightAction(this, 1))
        buttonRow.addView(saveButton, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        // ── 弹性空白（填充 CONTENT_AREA 中间，与上方对称）──
        val bottomSpacer = View(context)
        contentView.addView(bottomSpacer, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // ── 下热区：垂直拖拽（高度图标）──
        val bottomArc = FrameLayout(context)
        bottomArc.setOnTouchListener(DragEdgeTouchListener(DragEdge.BOTTOM))
        val bottomIcon = createHotAreaIcon(true)
        iconLp = LayoutParams(dpToPx(26f), dpToPx(26f))
        iconLp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        bottomArc.addView(bottomIcon, iconLp)
        contentView.addView(bottomArc, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(32f)))

        // ── 左热区：水平拖拽（宽度图标，高度与右热区一致）──
        leftHotArea = FrameLayout(context)
        leftHotArea.setOnTouchListener(DragEdgeTouchListener(DragEdge.LEFT))
        val leftIcon = createHotAreaIcon(false)
        val leftIconLp = LayoutParams(dpToPx(26f), dpToPx(26f))
        leftIconLp.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        leftHotArea.addView(leftIcon, leftIconLp)
        // 44x80dp handle pinned top-start; applyContentHeight later sets its top margin to center
        // it vertically, and applyWidthInsets sets its start margin.
        val leftLp = LayoutParams(dpToPx(44f), dpToPx(80f))
        leftLp.gravity = Gravity.START or Gravity.TOP
        leftLp.marginStart = 0
        addView(leftHotArea, leftLp)

        // ── 右热区：水平拖拽（宽度图标，高度与左热区一致）──
        rightHotArea = FrameLayout(context)
        rightHotArea.setOnTouchListener(DragEdgeTouchListener(DragEdge.RIGHT))
        val rightIcon = createHotAreaIcon(false)
        val rightIconLp = LayoutParams(dpToPx(26f), dpToPx(26f))
        rightIconLp.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        rightHotArea.addView(rightIcon, rightIconLp)
        // Mirrors the left handle at top-end; both get the same top margin from
        // applyContentHeight.
        val rightLp = LayoutParams(dpToPx(44f), dpToPx(80f))
        rightLp.gravity = Gravity.END or Gravity.TOP
        rightLp.marginEnd = 0
        addView(rightHotArea, rightLp)
    }

    /**
     * vertical picks the height icon for the top and bottom strips; otherwise the width icon for
     * the side handles.
     */
    private fun createHotAreaIcon(vertical: Boolean): ImageView {
        val icon = ImageView(context)
        icon.setImageResource(if (vertical) R.drawable.ic_icon_height else R.drawable.ic_icon_width)
        icon.setColorFilter(hotAreaIconColor)
        icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        return icon
    }

    /**
     * Builds a 42dp white circular icon above a 14dp white label; labelSetter is invoked with the
     * label view, and when primary is true the button's views are stored for refreshHandleAlpha.
     */
    private fun createButton(iconRes: Int, label: String, primary: Boolean, labelSetter: OnTagClickListener, onClick: () -> Unit): LinearLayout {
        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.CENTER_HORIZONTAL

        val iconView = ImageView(context)
        iconView.setImageResource(iconRes)
        iconView.setColorFilter(buttonIconColor)
        iconView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        val iconBg = GradientDrawable()
        iconBg.shape = GradientDrawable.OVAL
        iconBg.setColor(buttonFillColor)
        iconView.background = iconBg
        container.addView(iconView, LinearLayout.LayoutParams(dpToPx(42f), dpToPx(42f)))

        val labelTv = TextView(context)
        labelTv.text = label
        // Alpha works out to 255, fully opaque white.
        labelTv.setTextColor(Color.argb((255 * 1.0f).toInt(), 255, 255, 255))
        labelTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        labelTv.gravity = Gravity.CENTER
        labelTv.setPadding(0, dpToPx(12f), 0, 0)
        labelSetter(labelTv)
        container.addView(labelTv, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        if (primary) { this.iconView = iconView; this.labelView = labelTv; this.buttonView = container }

        // Setting a click listener makes the container clickable until refreshHandleAlpha changes
        // it.
        container.setOnClickListener { onClick() }
        return container
    }

    /**
     * Sets the card height and vertically centers both 80dp side handles on it; e.g. at density 2,
     * h = 600 gives arcSize 160 and topMargin 220, while a card shorter than 80dp pins them at 0.
     */
    fun applyContentHeight(h: Int) {
        val lp = contentView.layoutParams
        // Layout params are reassigned only when a value changes, since each assignment requests a
        // new layout and this runs on every drag move.
        if (lp.height != h) { lp.height = h; contentView.layoutParams = lp }
        val arcSize = dpToPx(80f)
        var arcTop = (h - arcSize) / 2
        if (arcTop < 0) arcTop = 0
        val llp = leftHotArea.layoutParams as? LayoutParams
        if (llp != null && llp.topMargin != arcTop) { llp.topMargin = arcTop; leftHotArea.layoutParams = llp }
        val rlp = rightHotArea.layoutParams as? LayoutParams
        if (rlp != null && rlp.topMargin != arcTop) { rlp.topMargin = arcTop; rightHotArea.layoutParams = rlp }
    }

    /**
     * Applies the insets as the card's start and end margins and places each side handle 12dp
     * inside its edge; returns early if the card's params are not FrameLayout params. Example at
     * density 2: left = 40 gives the left handle a start margin of 64.
     */
    fun applyWidthInsets(left: Int, right: Int) {
        val lp = contentView.layoutParams as? LayoutParams ?: return
        if (lp.marginStart != left || lp.marginEnd != right) {
            lp.marginStart = left
            lp.marginEnd = right
            contentView.layoutParams = lp
        }
        // 左右热区随内容区的左右边距向内偏移
        val edgeMargin = dpToPx(12f)
        val leftLp = leftHotArea.layoutParams as LayoutParams
        val newLeftMargin = left + edgeMargin
        if (leftLp.marginStart != newLeftMargin) {
            leftLp.marginStart = newLeftMargin
            leftHotArea.layoutParams = leftLp
        }
        val rightLp = rightHotArea.layoutParams as LayoutParams
        val newRightMargin = right + edgeMargin
        if (rightLp.marginEnd != newRightMargin) {
            rightLp.marginEnd = newRightMargin
            rightHotArea.layoutParams = rightLp
        }
    }

    private fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }

    // ── 水平热区拖拽：实时更新左右边距，并阻止父布局拦截事件 ──
    private fun onHorizontalTouch(event: MotionEvent, edge: DragEdge): Boolean {
        // Only the start X is recorded on DOWN; each MOVE measures from it and adds to the insets
        // committed at the previous UP, so moves do not accumulate.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                downRawX = event.rawX
                // Keeps ancestors from intercepting the gesture; returning true on DOWN is what
                // makes this view receive the following MOVE and UP events.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                // Both signs turn inward motion into a positive dx: the left handle moving right
                // by 30 px, or the right handle moving left by 30 px, gives dx = 30 and widens
                // that inset.
                val dx = when (edge) {
                    // 左边条右移 → 输入法收缩（相对按下时的 X 差值）
                    DragEdge.LEFT -> -(downRawX - event.rawX).toInt()
                    // 右边条左移 → 输入法收缩（相对按下时的 X 差值）
                    DragEdge.RIGHT -> -(event.rawX - downRawX).toInt()
                    else -> 0
                }
                // Cap on both insets together: on a 1080 px wide screen this is 215, so with
                // rightInset 20 the left inset may reach 195.
                val maxInset = (resources.displayMetrics.widthPixels * 0.19999999f).toInt()
                when (edge) {
                    DragEdge.LEFT -> {
                        // Example: leftInset 40 dragged right 300 px gives 340, clamped to 195;
                        // only the views change here, and leftInset keeps its start value.
                        val left = (leftInset + dx).coerceIn(0, maxInset - rightInset)
                        applyWidthInsets(left, rightInset)
                    }
                    DragEdge.RIGHT -> {
                        val right = (rightInset + dx).coerceIn(0, maxInset - leftInset)
                        applyWidthInsets(leftInset, right)
                    }
                    else -> Unit
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // CANCEL ends the drag and releases interception but writes nothing back, leaving
                // leftInset and rightInset at their pre-drag values.
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                // 拖拽结束：从实际 LayoutParams 回读最终值写回 Manager
                if (event.action == MotionEvent.ACTION_UP) {
                    // Final insets come from the card's margins, falling back to the stored insets
                    // if the params are not FrameLayout params.
                    val finalLp = contentView.layoutParams as? LayoutParams
                    val finalLeft = finalLp?.marginStart ?: leftInset
                    val finalRight = finalLp?.marginEnd ?: rightInset
                    leftInset = finalLeft
                    rightInset = finalRight
                    val manager = heightManager
                    if (manager != null) {
                        val screenWidth = manager.service.resources.displayMetrics.widthPixels.toFloat()
                        // Re-clamped with the same cap, left first and right to what remains, then
                        // stored as px and as fractions of screen width; saveInsets runs only when
                        // either value changed.
                        val maxInset = (0.19999999f * screenWidth).toInt()
                        val left = finalLeft.coerceIn(0, maxInset)
                        val right = finalRight.coerceIn(0, maxInset - left)
                        if (left != manager.leftInsetPx || right != manager.rightInsetPx) {
                            manager.leftInsetPx = left
                            manager.rightInsetPx = right
                            manager.leftInsetRatio = left / screenWidth
                            manager.rightInsetRatio = right / screenWidth
                            manager.saveInsets(manager.leftInsetRatio, manager.rightInsetRatio)
                            Logger.d("KeyboardHeightManager", "setWidthInsets: left=$left, right=$right")
                        }
                    }
                    // 通知监听方最终的左右边距
                    (listener as HeightChangeListener?)?.insetsCallback?.onInsetsChanged(finalLeft, finalRight)
                }
                return true
            }
        }
        return false
    }

    // ── 垂直热区拖拽 ──
    private fun onVerticalTouch(event: MotionEvent, edge: DragEdge): Boolean {
        // Start values are snapshotted on DOWN; each MOVE recomputes the result from them rather
        // than from the previous move.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                rangeWarned = false  // 每次按下，重新允许记录一次越界日志
                downRawY = event.rawY
                val manager = heightManager
                // Without a manager both start values are 0.
                downHeight = if (manager != null) manager.currentHeight else 0
                downBottomInset = if (manager != null) manager.bottomGapPx else 0
                downBottomLimit = downHeight + downBottomInset
                // 记录按下时的屏幕 Y，用于下边拖拽的位移换算
                val clDown = IntArray(2)
                // The overlay's own screen Y, not the finger's, is the origin for bottom drags, so
                // the height follows the finger's distance below the overlay top.
                getLocationOnScreen(clDown)
                downScreenY = clDown[1].toFloat()
                parent?.requestDisallowInterceptTouchEvent(true)
                Logger.d(TAG, "drag-start: edge=$edge B_at_DOWN=$downHeight G_at_DOWN=$downBottomInset" +
                        " capacityAtDown=$downBottomLimit")
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                val manager = heightManager ?: return false
                val minH = manager.minHeight
                when (edge) {
                    DragEdge.TOP -> {
                        // B 的上限至少为 minHeight
                        val maxB = if (manager.maxHeight >= minH) manager.maxHeight else minH
                        // Dragging up increases height: downHeight 600 with the finger 50 px
                        // higher gives 650. With minHeight 400 and maxHeight 900, a 400 px drag
                        // gives 1000, clamped to 900 and logged once per press.
                        val rawB = downHeight + (downRawY - event.rawY).toInt()
                        val targetB = rawB.coerceIn(minH, maxB)
                        if (targetB != rawB && !rangeWarned) {
                            rangeWarned = true
                            Logger.e(TAG, "drag-top: B out-of-range raw=${rawB}px clamped=${targetB}px" +
                                    " range=[${minH}, ${maxB}]")
                        }
                        // B 发生变化时才刷新
                        if (targetB != lastAppliedHeight) {
                            // 把 B 钳到 [minHeight, maxHeight] 后写回 Manager 并通知高度监听
                            val cappedB = targetB.coerceIn(manager.minHeight, manager.maxHeight)
                            // The manager's height, ratio and height listener are updated only on
                            // a real change, while refreshHandleAlpha, lastAppliedHeight and the
                            // card height follow whenever the target differs from
                            // lastAppliedHeight.
                            if (cappedB != manager.currentHeight) {
                                manager.currentHeight = cappedB
                                manager.updateGlobalRatio()
                                manager.heightListener?.onHeightChanged(cappedB)
                            }
                            refreshHandleAlpha()
                            lastAppliedHeight = manager.currentHeight
                            // 内容高度扣除拖拽偏移量
                            applyContentHeight(lastAppliedHeight - dragOffset)
                        }
                        return true
                    }
                    DragEdge.BOTTOM -> {
                        // B 的上限至少为 minHeight
                        val maxB = if (downBottomLimit >= minH) downBottomLimit else minH
                        // 以按下时的屏幕 Y 为基准计算位移，再加上拖拽偏移量
                        val delta = (event.rawY - downScreenY).toInt()
                        // Height is the finger's distance below the overlay top plus dragOffset,
                        // clamped between minHeight and the capacity at DOWN.
                        val rawTotal = delta + dragOffset
                        val totalB = rawTotal.coerceIn(minH, maxB)
                        if (totalB != rawTotal && !rangeWarned) {
                            rangeWarned = true
                            Logger.e(TAG, "drag-bottom: B out-of-range raw=${rawTotal}px clamped=${totalB}px" +
                                    " range=[${minH}, ${maxB}]")
                        }
                        // B 发生变化时才刷新
                        if (totalB != lastAppliedHeight) {
                            // The gap takes what the height leaves of the capacity, so height plus
                            // gap stays as at DOWN: height 600 and gap 100 give capacity 700, and
                            // a new height of 550 gives gap 150.
                            val restoredG = (downBottomLimit - totalB).coerceAtLeast(0)
                            // The gap is further capped at the screen height, and the bottom-gap
                            // listener is notified only when it changes.
                            val capacityTotal = manager.service.resources.displayMetrics.heightPixels.coerceAtLeast(0)
                            val cappedG = restoredG.coerceIn(0, capacityTotal)
                            if (cappedG != manager.bottomGapPx) {
                                manager.bottomGapPx = cappedG
                                // 通知底边间距监听
                                manager.pendingListener?.onHeightChanged(cappedG)
                            }
                            // 把 B 钳到 [minHeight, maxHeight] 后写回 Manager 并通知高度监听
                            val cappedB = totalB.coerceIn(manager.minHeight, manager.maxHeight)
                                if (cappedB != manager.currentHeight) {
                                    manager.currentHeight = cappedB
                                    manager.updateGlobalRatio()
                                    manager.heightListener?.onHeightChanged(cappedB)
                                }
                            refreshHandleAlpha()
                            lastAppliedHeight = manager.currentHeight
                            // 拖拽偏移量补偿
                            applyContentHeight(lastAppliedHeight - dragOffset)
                        }
                        return true
                    }
                    else -> return false
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Ending a vertical drag commits nothing further, since every MOVE already wrote
                // to the manager.
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return false
    }

    /**
     * Treats the layout as modified when height differs from baseHeight by more than 1 px or any
     * gap or inset exceeds 1 px; otherwise the reset button becomes unclickable and its icon and
     * label drop to 0.3 and 0.6 alpha.
     */
    fun refreshHandleAlpha() {
        val manager = heightManager ?: return
        val h = manager.currentHeight
        val isModified = abs(h - manager.baseHeight) > 1 || manager.bottomGapPx > 1 || manager.leftInsetPx > 1 || manager.rightInsetPx > 1
        buttonView?.isClickable = isModified
        iconView?.alpha = if (isModified) 1f else 0.3f
        labelView?.alpha = if (isModified) 1f else 0.6f
    }

    /**
     * One instance per edge; the handler's return value decides whether the touch is consumed.
     */
    private inner class DragEdgeTouchListener(private val edge: DragEdge) : OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            return when (edge) {
                DragEdge.TOP, DragEdge.BOTTOM -> onVerticalTouch(event, edge)
                DragEdge.LEFT, DragEdge.RIGHT -> onHorizontalTouch(event, edge)
            }
        }
    }

    companion object {
        private const val TAG = "KeyboardHeightAdjustOverlay"
    }
}
