/*
 * Lays children out in one of two modes, skipping GONE children in both. When columnCount from the
 * attributes is positive, it uses a grid of equal-width columns; otherwise it uses a flow of rows
 * that wrap at the content width. In flow mode, onMeasure records each row's height and child
 * count in rowHeights and rowCounts, and onLayout replays those lists, so layout depends on the
 * measure pass before it. In both modes each child is centered vertically in its row, and rows are
 * separated by verticalSpacing.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.velriria.funaudio.cosyvoice.ThemeAttrs
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlin.math.max

class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
) : ViewGroup(context, attrs, 0) {

    private val horizontalSpacing: Int
    private val verticalSpacing: Int
    private val columnCount: Int

    /**
     * Filled only by the flow branch of onMeasure; the counts exclude GONE children.
     */
    private val rowHeights = ArrayList<Int>()
    private val rowCounts = ArrayList<Int>()

    init {
        Logger.d(TAG, "init")
        // Values are read by index from ThemeAttrs.colorAttrs: slot 0 is the column count, slot 1
        // the horizontal spacing and slot 4 the vertical spacing, so that array must keep those
        // slots. Both spacings default to 12dp, truncated to pixels.
        val ta = context.obtainStyledAttributes(attrs, ThemeAttrs.colorAttrs, 0, 0)
        columnCount = ta.getInt(0, 0)
        horizontalSpacing = ta.getDimensionPixelSize(1, (12 * context.resources.displayMetrics.density).toInt())
        verticalSpacing = ta.getDimensionPixelSize(4, (12 * context.resources.displayMetrics.density).toInt())
        ta.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        Logger.d(TAG, "onMeasure columnCount=" + columnCount)
        if (columnCount > 0) {
            val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
            // E.g. 1080px wide with no padding, 36px spacing and 3 columns gives (1080 - 72) / 3 =
            // 336px per column.
            val columnWidth = (availableWidth - paddingLeft - paddingRight - horizontalSpacing * (columnCount - 1)) / columnCount
            var rowHeight = 0
            var indexInRow = 0
            var y = paddingTop
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == GONE) continue
                val childWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY)
                // Width is forced to the column width; height follows the child's own layout
                // height inside the parent spec minus vertical padding.
                child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, child.layoutParams.height))
                rowHeight = max(rowHeight, child.measuredHeight)
                indexInRow++
                if (indexInRow == columnCount) {
                    y += rowHeight + verticalSpacing
                    rowHeight = 0
                    indexInRow = 0
                }
            }
            // A partial last row adds its height with no spacing after it. If the last row was
            // full, the spacing already added after it is taken back. E.g. two full rows of 100
            // with 20 spacing: 100 + 20 + 100 + 20 - 20 = 220, plus padding.
            if (indexInRow > 0) {
                y += rowHeight
            } else if (y > paddingTop) {
                y -= verticalSpacing
            }
            y += paddingBottom
            // Width always reports the whole available size, resolved against the spec.
            setMeasuredDimension(
                View.resolveSize(availableWidth, widthMeasureSpec),
                View.resolveSize(y, heightMeasureSpec),
            )
        } else {
            rowHeights.clear()
            rowCounts.clear()
            val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
            val contentWidth = availableWidth - paddingLeft - paddingRight
            var rowHeight = 0
            var rowWidth = 0
            var totalHeight = 0
            var indexInRow = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == GONE) continue
                // measureChild subtracts this layout's padding from the parent specs.
                measureChild(child, widthMeasureSpec, heightMeasureSpec)
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                // A child wraps only when the row already holds one, so a child wider than the
                // content sits alone on its own row.
                if (rowWidth + childWidth > contentWidth && indexInRow > 0) {
                    rowHeights.add(rowHeight)
                    rowCounts.add(indexInRow)
                    totalHeight += rowHeight + verticalSpacing
                    rowHeight = 0
                    rowWidth = 0
                    indexInRow = 0
                }
                // Spacing is added before every child, the first included. E.g. in 300px with 10px
                // spacing, 100px children fit two per row: for the third, 220 + 100 > 300.
                rowWidth += horizontalSpacing + childWidth
                rowHeight = max(rowHeight, childHeight)
                indexInRow++
            }
            if (indexInRow > 0) {
                rowHeights.add(rowHeight)
                rowCounts.add(indexInRow)
                // The last row is closed without trailing spacing.
                totalHeight += rowHeight
            }
            totalHeight += paddingTop + paddingBottom
            setMeasuredDimension(
                resolveSize(availableWidth, widthMeasureSpec),
                resolveSize(totalHeight, heightMeasureSpec),
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        Logger.d(TAG, "onLayout columnCount=" + columnCount)
        val height = verticalSpacing
        val width = horizontalSpacing
        if (columnCount > 0) {
            // Column width is recomputed from the laid-out bounds, which can differ from the size
            // given at measure time.
            val resolvedColumnWidth = ((right - left - paddingLeft - paddingRight) - width * (columnCount - 1)) / columnCount
            var indexInRow = 0
            var rowHeight = 0
            var x = paddingLeft
            var y = paddingTop
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == GONE) continue
                val childHeight = child.measuredHeight
                rowHeight = max(rowHeight, childHeight)
                // rowHeight is the tallest child seen so far in this row, so each child is
                // centered against itself and its earlier siblings only.
                val childY = y + (rowHeight - childHeight) / 2
                // Every child is stretched to the full column width, whatever its measured width.
                child.layout(x, childY, x + resolvedColumnWidth, childY + childHeight)
                indexInRow++
                if (indexInRow == columnCount) {
                    // After the last column, return to the left edge and move down by the row plus
                    // spacing.
                    x = paddingLeft
                    y += rowHeight + height
                    rowHeight = 0
                    indexInRow = 0
                } else {
                    x += resolvedColumnWidth + width
                }
            }
        } else {
            val contentRight = right - left - paddingRight
            var x = paddingLeft
            var y = paddingTop
            var indexChild = 0  // 全局子元素索引（包含 GONE 的）
            // Each recorded row consumes its count of non-GONE children, so visibility must not
            // change between measure and layout.
            for (row in rowHeights.indices) {
                val rowHeight = rowHeights[row]
                val countInRow = rowCounts[row]
                var indexInRow = 0
                while (indexInRow < countInRow) {
                    val child = getChildAt(indexChild)
                    if (child.visibility == GONE) {
                        indexChild++
                        continue
                    }
                    val childWidth = child.measuredWidth
                    val childHeight = child.measuredHeight
                    // Inside a recorded row, a child that would pass the right edge starts a new
                    // line, stepping down by this row's height plus spacing.
                    if (x + childWidth > contentRight && indexInRow > 0) {
                        x = paddingLeft
                        y += rowHeight + height
                    }
                    val childY = y + (rowHeight - childHeight) / 2
                    child.layout(x, childY, x + childWidth, childY + childHeight)
                    x += width + childWidth
                    indexChild++
                    indexInRow++
                }
                // Each recorded row ends by returning to the left edge and moving down one row
                // plus spacing.
                x = paddingLeft
                y += rowHeight + height
            }
        }
    }

    companion object {
        private const val TAG = "FlowLayout"
    }
}
