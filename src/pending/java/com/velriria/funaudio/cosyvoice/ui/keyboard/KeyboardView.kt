/*
 * Draws a transient overlay of keyboard effects on top of the keys: pressed keys that can sprout
 * up to four labeled side slots, candidate groups whose background can carry a protruding tab, and
 * key popups. onDraw paints the three tracked maps in a fixed order (pressed keys, then groups,
 * then popups), so popups end up on top. Each item grows from 0.85 scale to full size over 70 ms,
 * measured from a System.nanoTime() stamp stored on the item, and the view keeps requesting
 * animation frames while any item is still growing. The paints and scratch rectangles and path are
 * shared by every item, so each drawing step sets the color, style and size it needs before it
 * draws.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.R
import kotlin.math.abs

/**
 * 键盘特效视图
 * 绘制按键弹窗、候选分组背景和按压效果，带弹出动画效果
 */
@SuppressLint("ViewConstructor")
class KeyboardView(
    context: Context,
) : View(context, null, 0) {
    /**
     * Scale while growing is ANIM_START_SCALE plus (1 - ANIM_START_SCALE) times progress, where
     * progress is elapsed nanoseconds over ANIM_DURATION_NS (70 ms); e.g. 35 ms in gives progress
     * 0.5 and scale 0.85 + 0.15 * 0.5 = 0.925.
     */
    companion object {
        /** 动画开始时的缩放比例 */
        private const val ANIM_START_SCALE = 0.85f

        /** 动画持续时长（纳秒） */
        private const val ANIM_DURATION_NS = 70_000_000f

        /** 阴影偏移系数 */
        private const val SHADOW_OFFSET_FACTOR = 2f
    }

    /** 弹窗追踪 */
    private val popups = LinkedHashMap<String, KeyboardPopup>()

    /** 所有分组追踪 */
    private val keyGroups = LinkedHashMap<String, KeyboardGroup>()

    /** 按压按键追踪 */
    private val pressedKeys = LinkedHashMap<String, KeyboardPressedKey>()

    /** 内容 Y 偏移 */
    var contentOffsetY = 0f

    /**
     * The same paint is switched to STROKE for outlines and put back to FILL right after, so later
     * fills and shadows are not drawn as outlines.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * With CENTER alignment, the x passed to drawText is the horizontal middle of the text, which
     * is why callers pass rectangle centers.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Scratch objects reused on every frame and for every item; their contents are only valid
     * until the next set() or reset().
     */
    private val tmpRect = RectF()
    private val tmpPath = Path()
    private val tmpRectF = RectF()
    private val textBounds = Rect()

    /**
     * Keys combine the text with the truncated current text size, e.g. "A@42", so the same glyph
     * at another size is measured again.
     */
    private val textWidthCache = LinkedHashMap<String, Float>()

    /**
     * Returns a horizontal shift that moves a single glyph's ink, not its advance box, onto the
     * given center x; for longer text, or when the shift is within half a pixel, it returns 0.
     * Because the key uses textPaint.textSize, callers must set the size first. Example: advance
     * 20 and ink bounds centered at 9 give 10 - 9 = 1, so the glyph is drawn 1 px to the right.
     */
    private fun measureTextCenterOffset(text: String): Float {
        if (text.length != 1) return 0f
        val key = text + "@" + textPaint.textSize.toInt()
        textWidthCache[key]?.let { return it }
        val adv = textPaint.measureText(text)
        var adj = 0f
        textPaint.getTextBounds(text, 0, 1, textBounds)
        if (adv > 0f && !textBounds.isEmpty) {
            adj = (adv / 2f) - textBounds.exactCenterX()
        }
        // Shifts of half a pixel or less are dropped to 0 and that 0 is cached too.
        val out = if (abs(adj) > 0.5f) adj else 0f
        textWidthCache[key] = out
        return out
    }

    /**
     * Colors and the dark-mode flag are resolved once when the view is built, so a later theme
     * change does not reach an existing view.
     */
    private val keyColor: Int = ContextCompat.getColor(context, R.color.keyboard_key_bg)
    private val textColor: Int = ContextCompat.getColor(context, R.color.keyboard_text)
    private val highlightColor: Int = ContextCompat.getColor(context, 2131034427)
    private val selectedTextColor: Int = ContextCompat.getColor(context, R.color.keyboard_text_selected)
    private val accentColor: Int = ContextCompat.getColor(context, R.color.keyboard_accent)
    private val isDarkMode: Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    private val density = resources.displayMetrics.density
    private val shadowSize = 4f * density

    private val largeTextSize = resources.getDimension(2131100096) * 1.4f
    private val textSize = resources.getDimension(2131100096)

    /** 清除所有追踪的按键和弹窗动画 */
    fun clear() {
        // Invalidates only when something was actually tracked, so repeated calls on an empty view
        // cause no redraw.
        if (popups.isNotEmpty() || keyGroups.isNotEmpty() || pressedKeys.isNotEmpty()) {
            popups.clear()
            keyGroups.clear()
            pressedKeys.clear()
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With nothing tracked, no frame is scheduled, and the view stays idle until it is
        // invalidated again.
        if (popups.isEmpty() && keyGroups.isEmpty() && pressedKeys.isEmpty()) return
        var needInvalidate = false
        // One timestamp for the whole frame, so items started together stay in step.
        val currentTime = System.nanoTime()

        // 绘制按压效果（最底层）
        for (pressed in pressedKeys.values) {
            // The stamp is compared against System.nanoTime(), so it is treated as a nanosecond
            // value despite its name.
            val elapsed = currentTime - pressed.timestampMillis
            val progress = elapsed / ANIM_DURATION_NS
            if (progress < 1f) needInvalidate = true
            val value = if (progress >= 1f) 1f else ANIM_START_SCALE + (1f - ANIM_START_SCALE) * progress

            // weights holds five rectangles of four floats each (left, top, right, bottom): index
            // 0 is the key itself and slots 1 to 4 are the side areas, with labels[i] belonging to
            // rectangle i.
            val w = pressed.weights
            val d0 = w[0]
            val d2 = w[2]
            val d1 = w[1]
            val d3 = w[3]

            // 使用 Path 绘制带圆角的多边形区域
            val pl = pressed.labels
            // Slot 1 widens the shape to its own left edge (w[4]), slot 2 raises it to its top
            // (w[9]), slot 3 widens it to its right edge (w[14]) and slot 4 lowers it to its
            // bottom (w[19]). Example: a key spanning x 100..200 with a labeled slot 1 starting at
            // x 40 gives left = 40.
            val left = if (pl[1].isNotEmpty()) w[4] else d0
            val top = if (pl[2].isNotEmpty()) w[9] else d1
            val right = if (pl[3].isNotEmpty()) w[14] else d2
            val bottom = if (pl[4].isNotEmpty()) w[19] else d3

            // offsetY is used as the corner radius of every rounded part of the pressed shape.
            val radius = pressed.offsetY
            // topPath is the horizontal band (key height, widened by slots 1 and 3) and leftPath
            // is the vertical band (key width, stretched by slots 2 and 4). Both are new objects
            // for each pressed key, so the union below does not disturb other items.
            val topPath = Path()
            topPath.addRoundRect(RectF(left, d1, right, d3), radius, radius, Path.Direction.CW)
            val leftPath = Path()
            leftPath.addRoundRect(RectF(d0, top, d2, bottom), radius, radius, Path.Direction.CW)

            // useTopCross is true when a horizontal slot has a label, and useLeftCross when a
            // vertical slot does.
            val useTopCross = pl[1].isNotEmpty() || pl[3].isNotEmpty()
            val useLeftCross = pl[2].isNotEmpty() || pl[4].isNotEmpty()
            val unionPath: Path
            if (useTopCross && useLeftCross) {
                unionPath = tmpPath
                unionPath.reset()

                // allLeftTop means both horizontal slots are labeled and allTopRight means both
                // vertical slots are, so together they mean all four arms exist.
                val allLeftTop = pl[1].isNotEmpty() && pl[3].isNotEmpty()
                val allTopRight = pl[2].isNotEmpty() && pl[4].isNotEmpty()
                // The full cross is traced by hand so the four inner corners, where an arm meets
                // the key, curve inward instead of being left as the sharp corners a plain union
                // would give.
                if (allLeftTop && allTopRight) {
                    // 四个方向都有标签：绘制带内凹圆角的十字形状
                    // 内凹圆角半径不超过按键圆角半径及各方向的延伸量
                    val allInsets = floatArrayOf(
                        d1 - top, // 上方延伸量
                        bottom - d3, // 下方延伸量
                        d0 - left, // 左方延伸量
                        right - d2, // 右方延伸量
                    )
                    // The inner fillet radius is the smallest of the corner radius and the four
                    // arm lengths, and never negative. Example: radius 12 with arm lengths 30, 30,
                    // 8, 30 gives 8.
                    var minInset = radius
                    for (edgeInset in allInsets) minInset = minOf(minInset, edgeInset)
                    if (minInset < 0f) minInset = 0f

                    val diam = 2f * radius
                    val innerDiam = 2f * minInset

                    // The outline is traced clockwise, starting on the top edge of the upper arm.
                    // Outer corners use full-radius arcs with a positive sweep, and inner corners
                    // use minInset arcs with a negative sweep so they curve into the shape.
                    unionPath.moveTo(d0 + radius, top)
                    unionPath.lineTo(d2 - radius, top)
                    tmpRectF.set(d2 - diam, top, d2, top + diam)
                    unionPath.arcTo(tmpRectF, -90f, 90f)

                    unionPath.lineTo(d2, d1 - minInset)
                    tmpRectF.set(d2, d1 - innerDiam, d2 + innerDiam, d1)
                    // A sweep of -90 reverses direction, making the fillet concave where the upper
                    // arm meets the right arm.
                    unionPath.arcTo(tmpRectF, 180f, -90f)

                    unionPath.lineTo(right - radius, d1)
                    tmpRectF.set(right - diam, d1, right, d1 + diam)
                    unionPath.arcTo(tmpRectF, -90f, 90f)

                    unionPath.lineTo(right, d3 - radius)
                    tmpRectF.set(right - diam, d3 - diam, right, d3)
                    unionPath.arcTo(tmpRectF, 0f, 90f)

                    unionPath.lineTo(d2 + minInset, d3)
                    tmpRectF.set(d2, d3, d2 + innerDiam, d3 + innerDiam)
                    unionPath.arcTo(tmpRectF, 270f, -90f)

                    unionPath.lineTo(d2, bottom - radius)
                    tmpRectF.set(d2 - diam, bottom - diam, d2, bottom)
                    unionPath.arcTo(tmpRectF, 0f, 90f)

                    unionPath.lineTo(d0 + radius, bottom)
                    tmpRectF.set(d0, bottom - diam, d0 + diam, bottom)
                    unionPath.arcTo(tmpRectF, 90f, 90f)

                    unionPath.lineTo(d0, d3 + minInset)
                    tmpRectF.set(d0 - innerDiam, d3, d0, d3 + innerDiam)
                    unionPath.arcTo(tmpRectF, 0f, -90f)

                    unionPath.lineTo(left + radius, d3)
                    tmpRectF.set(left, d3 - diam, left + diam, d3)
                    unionPath.arcTo(tmpRectF, 90f, 90f)

                    unionPath.lineTo(left, d1 + radius)
                    tmpRectF.set(left, d1, left + diam, d1 + diam)
                    unionPath.arcTo(tmpRectF, 180f, 90f)

                    unionPath.lineTo(d0 - minInset, d1)
                    tmpRectF.set(d0 - innerDiam, d1 - innerDiam, d0, d1)
                    unionPath.arcTo(tmpRectF, 90f, -90f)

                    unionPath.lineTo(d0, top + radius)
                    tmpRectF.set(d0, top, d0 + diam, top + diam)
                    unionPath.arcTo(tmpRectF, 180f, 90f)
                    // Closing joins the last top-left arc back to the starting point on the upper
                    // arm's top edge.
                    unionPath.close()
                } else {
                    // 横纵方向都有标签：使用 Path.op(UNION) 求并集
                    topPath.op(leftPath, Path.Op.UNION)
                    unionPath = topPath
                }
            } else if (!useTopCross && useLeftCross) {
                unionPath = leftPath
            } else {
                unionPath = topPath
            }
            // Scaling about the key's own center makes the whole cross grow outward from the
            // pressed key.
            val cx = (w[0] + w[2]) / 2f // 中心X
            val cy = (w[1] + w[3]) / 2f // 中心Y
            // Each save has a matching restore, so the scale and shadow offsets stay with this
            // item only.
            canvas.save()
            canvas.scale(value, value, cx, cy)

            // 绘制多层阴影
            if (!isDarkMode) {
                canvas.save()
                canvas.translate(0f, SHADOW_OFFSET_FACTOR)
                fillPaint.color = 0x12000000
                canvas.drawPath(unionPath, fillPaint)
                canvas.restore()

                canvas.save()
                canvas.translate(0f, 4f)
                fillPaint.color = 0x0C000000
                canvas.drawPath(unionPath, fillPaint)
                canvas.restore()
            }

            // 绘制按压背景
            fillPaint.color = keyColor
            canvas.drawPath(unionPath, fillPaint)

            // A 1 px outline (light in dark mode, dark otherwise); the style is put back to FILL
            // before the highlight and text.
            fillPaint.style = Paint.Style.STROKE
            fillPaint.strokeWidth = 1f
            fillPaint.color = if (isDarkMode) 0x24FFFFFF else 0x1A000000
            canvas.drawPath(unionPath, fillPaint)
            fillPaint.style = Paint.Style.FILL

            // 绘制候选高亮
            val selectedIdx = pressed.selectedIndex
            // Only slots 1 to 4 can be highlighted, and only when they carry a label; the key's
            // own label in slot 0 never gets a background.
            if (selectedIdx in 1..4 && pl[selectedIdx].isNotEmpty()) {
                val pad = 2f * density
                // Each slot's rectangle starts at slot * 4 in weights; e.g. slot 3 reads w[12] to
                // w[15]. The highlight is inset by 2 dp on every side.
                val idx4 = selectedIdx * 4
                tmpRect.set(
                    w[idx4] + pad,
                    w[idx4 + 1] + pad,
                    w[idx4 + 2] - pad,
                    w[idx4 + 3] - pad,
                )
                val cornerRadius = 6.5f * density
                fillPaint.color = highlightColor
                canvas.drawRoundRect(tmpRect, cornerRadius, cornerRadius, fillPaint)
            }

            // 绘制按键标签
            textPaint.textSize = pressed.offsetX
            for (i in 0..4) {
                val label = pl[i]
                if (label.isNotEmpty()) {
                    val idx4 = i * 4
                    tmpRect.set(w[idx4], w[idx4 + 1], w[idx4 + 2], w[idx4 + 3])
                    // 使用与候选区域相同的颜色判断逻辑
                    textPaint.color = when (i) {
                        0 -> accentColor
                        selectedIdx -> selectedTextColor
                        else -> textColor
                    }
                    val centerY = tmpRect.centerY()
                    // Subtracting half of ascent + descent puts the text's vertical middle on the
                    // rectangle center; e.g. ascent -30 and descent 8 place the baseline 11 px
                    // below center.
                    val yPos = centerY - (textPaint.ascent() + textPaint.descent()) / 2f
                    val xPos = tmpRect.centerX()
                    canvas.drawText(label, xPos + measureTextCenterOffset(label), yPos, textPaint)
                }
            }
            canvas.restore()
        }

        // 绘制候选和分组
        for (group in keyGroups.values) {
            val elapsed = currentTime - group.timestampMillis
            val progress = elapsed / ANIM_DURATION_NS
            if (progress < 1f) needInvalidate = true
            val value = if (progress >= 1f) 1f else ANIM_START_SCALE + (1f - ANIM_START_SCALE) * progress

            val w = group.weights
            // Each candidate takes four floats, and any trailing floats are ignored; e.g. 10
            // floats give 2 candidates. A group with no full rectangle is skipped.
            val count = w.size / 4
            if (count == 0) continue

            // 预计算 bounding box
            var left = Float.MAX_VALUE
            var top = Float.MAX_VALUE
            var right = -Float.MAX_VALUE
            var bottom = -Float.MAX_VALUE
            for (i in 0 until count) {
                val idx4 = i * 4
                val l = w[idx4]
                val t = w[idx4 + 1]
                val r = w[idx4 + 2]
                val b = w[idx4 + 3]
                if (l < left) left = l
                if (t < top) top = t
                if (r > right) right = r
                if (b > bottom) bottom = b
            }
            val expand = group.offsetY
            tmpRect.set(left - expand, top - expand, right + expand, bottom + expand)

            // 计算特殊形状（在缩放之前先构造原始路径）
            val groupScores = group.scores
            val scoreTop = groupScores[2]
            val scoreLeft = groupScores[0]
            val scoreRight = groupScores[1]

            tmpPath.reset()

            val cornerRadius = 14f * density
            val overhang = scoreTop - tmpRect.bottom
            val width = scoreRight - scoreLeft
            val scoreFocusThreshold = 8.5f * density

            // The tab is drawn only when it hangs more than 8.5 dp + 2 px below the box and has a
            // positive width. Example at density 2: the threshold is 19 px, so an overhang of 19
            // px still gives a plain rounded rectangle.
            if (overhang <= scoreFocusThreshold + 2f || width <= 0f) {
                // 无得分区：使用普通圆角矩形
                tmpPath.addRoundRect(tmpRect, cornerRadius, cornerRadius, Path.Direction.CW)
            } else if (scoreLeft < tmpRect.left - 0.1f * density || scoreRight > tmpRect.right + 0.1f * density) {
                // 得分区在容器左右外：使用普通圆角矩形
                tmpPath.addRoundRect(tmpRect, cornerRadius, cornerRadius, Path.Direction.CW)
            } else {
                // 特殊形状：顶部带突出区域的 Path

                // 获取尖端最大半径，确保拐角半径适中但不超出得分区高度
                val maxSharpRadius = scoreFocusThreshold
                // The tab's bottom corners use at most 8.5 dp and at most half the overhang; e.g.
                // at density 2 with a 24 px overhang, tipRadius = min(17, 12) = 12.
                val tipRadius = minOf(maxSharpRadius, overhang / 2f)

                // 判断是否接近边缘（距离不超过 0.1密度）
                val edgeThreshold = 0.1f * density
                // A side that lies within 0.1 dp of the box edge is treated as flush, so the box
                // side runs straight down into the tab with no step.
                val isNearLeftEdge = scoreLeft - tmpRect.left <= edgeThreshold
                val isNearRightEdge = tmpRect.right - scoreRight <= edgeThreshold

                // 得分区上方拐角半径（接近边缘或无空间时为0）
                var topLeftRadius: Float
                var topRightRadius: Float
                val maxTopRadius = 12f * density

                // The concave fillet where the box's bottom meets the tab's left side is capped by
                // 12 dp, by half the overhang and by the room left after the box's own corner
                // radius. Example at density 2: 40 px of room minus a 28 px corner gives 12, and
                // min(24, 15, 12) = 12 for a 30 px overhang. A negative result is clamped to 0.
                topLeftRadius = if (isNearLeftEdge) {
                    0f
                } else {
                    minOf(maxTopRadius, minOf(overhang / 2f, scoreLeft - tmpRect.left - cornerRadius))
                }
                if (topLeftRadius < 0f) topLeftRadius = 0f

                topRightRadius = if (isNearRightEdge) {
                    0f
                } else {
                    minOf(maxTopRadius, minOf(overhang / 2f, tmpRect.right - cornerRadius - scoreRight))
                }
                if (topRightRadius < 0f) topRightRadius = 0f
                val diam = 2f * cornerRadius

                // The outline runs clockwise from the box's top edge; the top-left corner arc is
                // added last, after either branch.
                tmpPath.moveTo(tmpRect.left + cornerRadius, tmpRect.top)
                tmpPath.lineTo(tmpRect.right - cornerRadius, tmpRect.top)
                tmpRectF.set(tmpRect.right - diam, tmpRect.top, tmpRect.right, tmpRect.top + diam)
                tmpPath.arcTo(tmpRectF, -90f, 90f)
                // Tab flush with the right side: the right edge continues straight down to the tab
                // bottom, so the box's bottom-right corner is never drawn.
                if (isNearRightEdge) {
                    // 从右上角应用配置的 tipRadius，在 scoreTop 到 tmpRect 之间创建竖线上下圆角，然后到拐点到 scoreLeft 再应用尖锐半径
                    tmpPath.lineTo(tmpRect.right, scoreTop - tipRadius)
                    tmpRectF.set(tmpRect.right - 2f * tipRadius, scoreTop - 2f * tipRadius, tmpRect.right, scoreTop)
                    tmpPath.arcTo(tmpRectF, 0f, 90f)

                    tmpPath.lineTo(scoreLeft + tipRadius, scoreTop)
                    tmpRectF.set(scoreLeft, scoreTop - 2f * tipRadius, scoreLeft + 2f * tipRadius, scoreTop)
                    tmpPath.arcTo(tmpRectF, 90f, 90f)

                    tmpPath.lineTo(scoreLeft, tmpRect.bottom + topLeftRadius)
                    if (topLeftRadius > 0f) {
                        tmpRectF.set(
                            scoreLeft - 2f * topLeftRadius,
                            tmpRect.bottom,
                            scoreLeft,
                            tmpRect.bottom + 2f * topLeftRadius,
                        )
                        tmpPath.arcTo(tmpRectF, 0f, -90f)
                    }
                    tmpPath.lineTo(tmpRect.left + cornerRadius, tmpRect.bottom)
                    tmpRectF.set(tmpRect.left, tmpRect.bottom - diam, tmpRect.left + diam, tmpRect.bottom)
                    tmpPath.arcTo(tmpRectF, 90f, 90f)
                    tmpPath.lineTo(tmpRect.left, tmpRect.top + cornerRadius)
                } else {
                    // 从右下角应用圆角（顶部竖线无上部圆角）
                    tmpPath.lineTo(tmpRect.right, tmpRect.bottom - cornerRadius)
                    tmpRectF.set(
                        tmpRect.right - diam,
                        tmpRect.bottom - diam,
                        tmpRect.right,
                        tmpRect.bottom,
                    )
                    tmpPath.arcTo(tmpRectF, 0f, 90f)

                    tmpPath.lineTo(scoreRight + topRightRadius, tmpRect.bottom)
                    if (topRightRadius > 0f) {
                        tmpRectF.set(
                            scoreRight,
                            tmpRect.bottom,
                            scoreRight + 2f * topRightRadius,
                            tmpRect.bottom + 2f * topRightRadius,
                        )
                        // A negative sweep makes this fillet concave, bending from the box's
                        // bottom edge down into the tab's right side.
                        tmpPath.arcTo(tmpRectF, 270f, -90f)
                    }
                    tmpPath.lineTo(scoreRight, scoreTop - tipRadius)
                    tmpRectF.set(scoreRight - 2f * tipRadius, scoreTop - 2f * tipRadius, scoreRight, scoreTop)
                    tmpPath.arcTo(tmpRectF, 0f, 90f)

                    tmpPath.lineTo(scoreLeft + tipRadius, scoreTop)
                    tmpRectF.set(scoreLeft, scoreTop - 2f * tipRadius, scoreLeft + 2f * tipRadius, scoreTop)
                    tmpPath.arcTo(tmpRectF, 90f, 90f)

                    // Tab flush with the left side: its left edge rises straight to the box's
                    // top-left corner, skipping the box's bottom-left corner.
                    if (isNearLeftEdge) {
                        tmpPath.lineTo(tmpRect.left, tmpRect.top + cornerRadius)
                    } else {
                        tmpPath.lineTo(scoreLeft, tmpRect.bottom + topLeftRadius)
                        if (topLeftRadius > 0f) {
                            tmpRectF.set(
                                scoreLeft - 2f * topLeftRadius,
                                tmpRect.bottom,
                                scoreLeft,
                                tmpRect.bottom + 2f * topLeftRadius,
                            )
                            tmpPath.arcTo(tmpRectF, 0f, -90f)
                        }
                        tmpPath.lineTo(tmpRect.left + cornerRadius, tmpRect.bottom)
                        tmpRectF.set(tmpRect.left, tmpRect.bottom - diam, tmpRect.left + diam, tmpRect.bottom)
                        tmpPath.arcTo(tmpRectF, 90f, 90f)
                        tmpPath.lineTo(tmpRect.left, tmpRect.top + cornerRadius)
                    }
                }

                tmpRectF.set(tmpRect.left, tmpRect.top, tmpRect.left + diam, tmpRect.top + diam)
                tmpPath.arcTo(tmpRectF, 180f, 90f)
                tmpPath.close()
            }

            // 计算缩放中心（背景区域与得分区合并后的中心点）
            val centerX = tmpRect.centerX()
            val centerY = (tmpRect.top + maxOf(scoreTop, tmpRect.bottom)) / 2f

            canvas.save()
            canvas.scale(value, value, centerX, centerY)

            // 绘制阴影
            if (!isDarkMode) {
                // 绘制阴影（使用实际路径，与背景使用相同的变换）
                fillPaint.color = 0x33000000 // 20% alpha
                canvas.save()
                canvas.translate(0f, 1f) // 1px
                canvas.drawPath(tmpPath, fillPaint)
                canvas.restore()

                fillPaint.color = 0x24000000 // 14% alpha
                canvas.save()
                canvas.translate(0f, 2f) // 2px
                canvas.drawPath(tmpPath, fillPaint)
                canvas.restore()

                fillPaint.color = 0x14000000 // 8% alpha
                canvas.save()
                canvas.translate(0f, 3f) // 3px
                canvas.drawPath(tmpPath, fillPaint)
                canvas.restore()
            }

            // 绘制背景
            fillPaint.color = keyColor
            canvas.drawPath(tmpPath, fillPaint)

            // 绘制描边（仅深色主题时绘制亮边）
            if (isDarkMode) {
                fillPaint.style = Paint.Style.STROKE
                fillPaint.strokeWidth = 1f
                fillPaint.color = 0x24FFFFFF
                canvas.drawPath(tmpPath, fillPaint)
                fillPaint.style = Paint.Style.FILL
            }

            // 绘制候选文字（直接在缩放后的画布上绘制，与背景使用相同的变换）
            textPaint.textSize = group.offsetX
            // 选中高亮的圆角半径
            val radius = 12f * density

            for (i in 0 until count) {
                // A pad of 0 makes the highlight match the candidate rectangle exactly.
                val pad = 0f
                val idx4 = i * 4

                val idxWeight0 = idx4
                val idxWeight1 = idx4 + 1
                val idxWeight2 = idx4 + 2
                val idxWeight3 = idx4 + 3

                val l = w[idxWeight0]
                val t = w[idxWeight1]
                val r = w[idxWeight2]
                val b = w[idxWeight3]
                // selectedIndex is compared directly, so a value outside 0 until count highlights
                // no candidate.
                val isSelected = i == group.selectedIndex

                // 绘制选中高亮（直接绘制原始大小，画布缩放会自动适应）
                if (isSelected) {
                    fillPaint.color = highlightColor
                    canvas.drawRoundRect(l - pad, t - pad, r + pad, b + pad, radius, radius, fillPaint)
                }

                // 绘制候选文字（直接绘制，画布缩放会自动适应）
                val text = group.labels[i]

                if (text.isNotEmpty()) {
                    textPaint.color = if (isSelected) selectedTextColor else textColor
                    val tx = (l + r) / 2f + measureTextCenterOffset(text)
                    val ty = (t + b) / 2f - (textPaint.ascent() + textPaint.descent()) / 2f
                    canvas.drawText(text, tx, ty, textPaint)
                }
            }
            canvas.restore()
        }

        // 绘制弹窗
        for (popup in popups.values) {
            // durationMillis serves as the popup's nanoTime start stamp.
            val elapsed = currentTime - popup.durationMillis
            val progress = elapsed / ANIM_DURATION_NS
            val value: Float
            if (progress >= 1f) {
                value = 1f
            } else {
                value = ANIM_START_SCALE + (1f - ANIM_START_SCALE) * progress
                needInvalidate = true
            }
            // 计算缩放后的区域
            val centerY0 = popup.top + popup.bottom / 2f
            val halfW = popup.right * value / 2f
            val halfH = popup.bottom * value / 2f
            tmpRect.set(popup.left - halfW, centerY0 - halfH, popup.left + halfW, centerY0 + halfH)

            // pressAlpha is used as the corner radius and shrinks with the scale.
            val cornerRadius = popup.pressAlpha * value

            // 绘制多层阴影
            if (!isDarkMode) {
                fillPaint.color = 0x12000000
                canvas.drawRoundRect(
                    tmpRect.left,
                    tmpRect.top + SHADOW_OFFSET_FACTOR,
                    tmpRect.right,
                    tmpRect.bottom + SHADOW_OFFSET_FACTOR,
                    cornerRadius,
                    cornerRadius,
                    fillPaint,
                )
                fillPaint.color = 0x0C000000
                canvas.drawRoundRect(
                    tmpRect.left,
                    tmpRect.top + 4f,
                    tmpRect.right,
                    tmpRect.bottom + 4f,
                    cornerRadius,
                    cornerRadius,
                    fillPaint,
                )
            }

            // 绘制背景
            fillPaint.color = keyColor
            canvas.drawRoundRect(tmpRect, cornerRadius, cornerRadius, fillPaint)

            // 绘制描边（黑色主题时绘制亮边，浅色主题时绘制暗边）
            fillPaint.style = Paint.Style.STROKE
            fillPaint.strokeWidth = 1f
            fillPaint.color = if (isDarkMode) 0x24FFFFFF else 0x1A000000
            canvas.drawRoundRect(tmpRect, cornerRadius, cornerRadius, fillPaint)
            fillPaint.style = Paint.Style.FILL

            // 绘制文字
            val label = popup.label
            textPaint.color = textColor
            // pressScale is the full text size. Because it is multiplied by the scale, each frame
            // of the animation uses a different size and adds its own entries to the glyph-offset
            // cache.
            textPaint.textSize = popup.pressScale * value
            val tx = tmpRect.centerX() + measureTextCenterOffset(label)
            val ty = tmpRect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f
            canvas.drawText(label, tx, ty, textPaint)
        }

        // A new frame is requested only while something is still growing. Items that have reached
        // full size stay on screen until clear() removes them.
        if (needInvalidate) {
            postInvalidateOnAnimation()
        }
    }
}
