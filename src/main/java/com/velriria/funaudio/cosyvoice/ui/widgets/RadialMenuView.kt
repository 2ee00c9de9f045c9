/*
 * Draws a fan of rotated rounded chips, one per FanMenuItem, at positions and angles taken from a
 * ChipBounds layout, and maps touch points back to chips. setItems re-reads dimensions and colors,
 * replaces the items and clears the selection. hitTestItem, setSelectedIndex, setActionEnabled and
 * onDraw all index the same items list and layout arrays, so position i is the same chip
 * everywhere. Layout coordinates are in the parent's space: onDraw subtracts originX and originY,
 * while hitTestItem compares raw points with the layout directly.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.inputmethodservice.InputMethodService
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.R
import geometry.ChipBounds
import kotlin.math.hypot

class RadialMenuView(service: InputMethodService) : View(service, null, 0) {
    var originX = 0
    var originY = 0
    var boundsWidth = 0
    var boundsHeight = 0
    private var diameter = 0
    /**
     * centerX and centerY are the half-width and half-height of every chip; boundsRect spans plus
     * and minus them, so each chip is drawn centered on its layout point.
     */
    var centerX = 0f
    var centerY = 0f
    private var itemSpacing = 0
    private var ringGap = 0
    private var strokeWidth = 0
    private var hitPadding = 0
    private var cornerRadius = 0f
    private var iconSize = 0f
    private var iconPadding = 0f
    private var edgeInset = 0
    private var maxTextSize = 0f
    private var minTextSize = 0f
    private var textMargin = 0
    private var outerRingWidth = 0f
    private var innerRingWidth = 0f
    /**
     * Radius around the layout center in which hitTestItem reports no chip.
     */
    private var hitRadius = 0
    var selectedIndex = -1
        private set
    private var normalColor = 0
    private var selectedColor = 0
    private var disabledColor = 0
    private var ringColor = 0
    var layout: ChipBounds? = null
    /**
     * Entry i pairs with entry i of the layout's xs, ys and angles arrays.
     */
    private val items = ArrayList<FanMenuItem>(4)
    private val fillPaint = Paint(1)
    private val ringPaint = Paint(1).apply { style = Paint.Style.FILL }
    private val textPaint = TextPaint(1).apply { textAlign = Paint.Align.LEFT }
    private val boundsRect = RectF()
    /**
     * Mutated icon drawables keyed by resource id, reused across draws and emptied whenever
     * dimensions are reloaded.
     */
    private val drawableCache = HashMap<Int, Drawable>()

    init {
        loadDimensions()
    }

    private fun getPixelSize(id: Int): Int {
        return resources.getDimensionPixelSize(id)
    }

    /**
     * Runs at construction and again from setItems, so every size, color and the icon cache are
     * refreshed each time the items change.
     */
    private fun loadDimensions() {
        diameter = getPixelSize(R.dimen.efficient_action_diameter)
        val dim2 = getPixelSize(R.dimen.efficient_action_boundary_padding)
        centerX = diameter.toFloat() / 2f
        centerY = dim2.toFloat() / 2f
        itemSpacing = getPixelSize(R.dimen.efficient_action_item_spacing)
        ringGap = getPixelSize(R.dimen.efficient_action_ring_gap)
        strokeWidth = getPixelSize(R.dimen.efficient_action_stroke_width)
        hitPadding = getPixelSize(R.dimen.efficient_action_hit_padding)
        cornerRadius = getPixelSize(R.dimen.efficient_action_corner_radius).toFloat()
        iconSize = getPixelSize(R.dimen.efficient_action_icon_size).toFloat()
        iconPadding = getPixelSize(R.dimen.efficient_action_icon_padding).toFloat()
        edgeInset = getPixelSize(R.dimen.efficient_action_edge_inset)
        maxTextSize = getPixelSize(R.dimen.efficient_action_text_size).toFloat()
        minTextSize = getPixelSize(R.dimen.efficient_action_text_min_size).toFloat()
        textMargin = getPixelSize(R.dimen.efficient_action_text_margin)
        outerRingWidth = getPixelSize(R.dimen.efficient_action_outer_ring_width).toFloat()
        innerRingWidth = getPixelSize(R.dimen.efficient_action_inner_ring_width).toFloat()
        // For example, a capture size of 40 px and a hit_radius of 10 px give a hitRadius of 30.
        val dim3 = getPixelSize(R.dimen.efficient_action_capture) / 2
        hitRadius = getPixelSize(R.dimen.efficient_action_hit_radius) + dim3
        normalColor = context.getColor(R.color.efficient_action_bg_selected)
        selectedColor = context.getColor(R.color.efficient_action_bg_normal)
        disabledColor = context.getColor(R.color.efficient_action_bg_disabled)
        ringColor = context.getColor(R.color.efficient_action_ring)
        textPaint.textSize = maxTextSize
        drawableCache.clear()
    }

    /**
     * Returns the enabled chip under (x, y), or -1. A point within hitRadius of the layout center
     * returns -1. Otherwise each chip's offset is rotated into the chip's own axes and accepted if
     * it lies within half-width plus hitPadding and half-height plus hitPadding; among accepted
     * chips the nearest center wins.
     */
    fun hitTestItem(x: Float, y: Float): Int {
        val lay = layout ?: return -1
        var idx = -1
        val limitX = (centerX.toInt() + hitPadding).toDouble()
        val limitY = (centerY.toInt() + hitPadding).toDouble()
        if (hitRadius <= 0 || !(hypot((x - lay.centerX).toDouble(), (y - lay.centerY).toDouble()).toFloat() < hitRadius)) {
            var best = Double.MAX_VALUE
            for (i in 0 until lay.count) {
                val dx = (x - lay.xs[i]).toDouble()
                val dy = (y - lay.ys[i]).toDouble()
                val rad = Math.toRadians(lay.angles[i].toDouble())
                val cos = Math.cos(rad)
                val sin = Math.sin(rad)
                // Rotates the offset by minus the chip angle: at 90 degrees, an offset of (10, 0)
                // becomes (0, -10).
                val lx = dx * cos + dy * sin
                val ly = -dx * sin + dy * cos
                if (!(Math.abs(lx) > limitX) && !(Math.abs(ly) > limitY)) {
                    // Squared distances order the same as real ones, so no square root is needed.
                    val d = dx * dx + dy * dy
                    if (d < best) {
                        best = d
                        idx = i
                    }
                }
            }
        }
        // A chip found in the layout but past the end of items, or disabled, is not selectable.
        if (idx >= 0 && idx < items.size && items[idx].enabled) {
            return idx
        }
        return -1
    }

    fun setItems(list: List<FanMenuItem>) {
        loadDimensions()
        items.clear()
        items.addAll(list)
        selectedIndex = -1
        invalidate()
    }

    /**
     * Targets the item whose index field is 4, not the item at position 4. Disabling it while it
     * is selected also clears the selection. Nothing happens when no such item exists or its state
     * already matches.
     */
    fun setActionEnabled(enabled: Boolean) {
        var targetItem: FanMenuItem? = null
        for (item in items) {
            if (item.index == 4) {
                targetItem = item
                break
            }
        }
        targetItem?.let { item ->
            if (item.enabled != enabled) {
                item.enabled = enabled
                if (!enabled) {
                    val size = items.size
                    if (selectedIndex >= 0 && selectedIndex < size && items[selectedIndex].index == item.index) {
                        setSelectedIndex(-1)
                    }
                }
                invalidate()
            }
        }
    }

    /**
     * Out-of-range or disabled indices collapse to -1; returns true and redraws only when the
     * stored selection actually changes.
     */
    fun setSelectedIndex(index: Int): Boolean {
        var validIndex = if (index >= 0 && index < items.size && items[index].enabled) index else -1
        if (validIndex == selectedIndex) return false
        selectedIndex = validIndex
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val lay = layout ?: return
        val cx = centerX
        val cy = centerY
        boundsRect.set(-cx, -cy, cx, cy)
        val menuItems = items
        val angles = lay.angles
        val ys = lay.ys
        val xs = lay.xs
        val count = lay.count
        
        // First pass draws two ring copies under every position whose item is enabled or missing,
        // skipped when ringColor is fully transparent; the second pass paints the chips over them.
        for (i in 0 until count) {
            val item = menuItems.getOrNull(i)
            if (item == null || item.enabled) {
                val targetX = xs[i].toFloat() - originX
                val targetY = ys[i].toFloat() - originY
                val rot = angles[i]
                if (Color.alpha(ringColor) != 0) {
                    drawRingSegment(canvas, targetX, targetY, rot, outerRingWidth, 1f)
                    drawRingSegment(canvas, targetX, targetY, rot, innerRingWidth, 0.6f)
                }
            }
        }
        
        for (i in 0 until count) {
            menuItems.getOrNull(i)?.let { item ->
                val targetX = xs[i].toFloat() - originX
                val targetY = ys[i].toFloat() - originY
                val rot = angles[i]
                val isSelectedItem = i == selectedIndex
                fillPaint.color = if (!item.enabled) context.getColor(R.color.efficient_action_bg_inactive)
                                  else if (isSelectedItem) selectedColor
                                  else normalColor
                val textColor = if (item.enabled) disabledColor
                                else context.getColor(R.color.efficient_action_text_selected)
                // Room for icon and label: the chip diameter less edgeInset on both sides.
                val border = diameter - edgeInset * 2
                
                // badgeCount serves as a drawable resource id. The mutated copy is cached, so
                // tinting it leaves other users of the resource untouched.
                val drawable = item.badgeCount?.let { resId ->
                    drawableCache[resId]?.also { it.setTint(textColor) }
                        ?: ContextCompat.getDrawable(context, resId)?.mutate()?.also { d ->
                            drawableCache[resId] = d
                            d.setTint(textColor)
                        }
                }
                
                val iconWidth = if (drawable != null) iconSize + iconPadding else 0f
                val viewPadding = border.toFloat() - iconWidth
                
                // Shrink the label one pixel at a time until it fits next to the icon.
                var textSize = maxTextSize
                // The size never drops below minTextSize even if the label still overflows; with
                // max 14 and min 10, a label that first fits at 11 is drawn at 11.
                while (textSize > minTextSize) {
                    // The paint's size is restored after each probe, so the search changes nothing
                    // until the chosen size is set after the loop.
                    val previousSize = textPaint.textSize
                    textPaint.textSize = textSize
                    val width = textPaint.measureText(item.label)
                    textPaint.textSize = previousSize
                    if (!(width > viewPadding)) break
                    textSize -= 1f
                }
                textPaint.textSize = textSize
                val measure = textPaint.measureText(item.label)
                
                val totalWidth = iconWidth + measure
                // Icon and label are centered as one block on the chip origin; the label's x,
                // totalWidth - measure + startX, equals startX + iconWidth, just past the icon.
                val startX = -totalWidth / 2f
                
                canvas.save()
                canvas.translate(targetX, targetY)
                canvas.rotate(rot)
                canvas.drawRoundRect(boundsRect, cornerRadius, cornerRadius, fillPaint)
                
                drawable?.let {
                    val halfIcon = iconSize / 2f
                    it.setBounds((startX).toInt(), (-halfIcon).toInt(), (startX + iconSize).toInt(), (-halfIcon + iconSize).toInt())
                    it.draw(canvas)
                }
                
                textPaint.color = textColor
                // A baseline of minus (ascent + descent) / 2 centers the glyphs on the chip's
                // midline.
                canvas.drawText(item.label, totalWidth - measure + startX, -(textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
                canvas.restore()
            }
        }
    }

    private fun drawRingSegment(canvas: Canvas, targetX: Float, targetY: Float, rot: Float, radiusOffset: Float, alpha: Float) {
        ringPaint.color = ringColor
        // A factor of 1 keeps ringColor's own alpha, and 0.6 scales it to 60 percent.
        ringPaint.alpha = (Color.alpha(ringColor) * alpha).toInt()
        canvas.save()
        // The offset is added before rotating, so each copy shifts straight down in view space
        // whatever the chip's angle, and it reuses the chip's rectangle.
        canvas.translate(targetX, targetY + radiusOffset)
        canvas.rotate(rot)
        canvas.drawRoundRect(boundsRect, cornerRadius, cornerRadius, ringPaint)
        canvas.restore()
    }
}
