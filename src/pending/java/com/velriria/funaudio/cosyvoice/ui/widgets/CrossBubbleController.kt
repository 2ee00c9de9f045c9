/*
 * Shows a five-cell cross popup for one pointer. It checks the geometry, then copies the cell
 * rectangles and moves them into view coordinates. It shifts every cell down if the top labelled
 * cell would be above the view, and sideways if the labelled cells would leave the view's width.
 * It then stores the result as the pointer's pressed set, dropping that pointer's other popup
 * entries, and triggers a redraw.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.CandidateSet
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView

class CrossBubbleController(val view: KeyboardView) : callbacks.CrossCallback {
    /**
     * cellRects packs left, top, right and bottom for each of five cells. An empty label marks an
     * unused cell, which is moved along with the others but left out of the bound checks.
     */
    override fun show(pointerId: Int, cellRects: FloatArray, labels: Array<String>, rimColor: Int, anchorIdx: Int) {
        val expectedRectValues = 4
        val thresholdSize = 20 // 5 cells * 4 floats
        val cellCount = 5
        val gridDelta = 0f
        // Despite its name, this collects the smallest top edge among the labelled cells.
        var absoluteXpointer = Float.MAX_VALUE

        // Extra floats or labels beyond the first five cells are copied but never adjusted.
        if (cellRects.size < thresholdSize || labels.size < cellCount || view.getWidth() <= 0) {
            Logger.e(
                "KeyBubbleView",
                "showCross: bad geometry cells=${cellRects.size} labels=${labels.size}, cause=invalid_argument"
            )
            return
        }

        // The copy keeps the caller's array unchanged while offsets are applied.
        val localCells = cellRects.copyOf()

        // offset into view coordinates
        for (index in 0 until cellCount) {
            val ordinalIndex = index * expectedRectValues
            localCells[ordinalIndex + 1] += view.contentOffsetY
            localCells[ordinalIndex + 3] += view.contentOffsetY
            if (labels[index].isNotEmpty() && localCells[ordinalIndex + 1] < absoluteXpointer) {
                absoluteXpointer = localCells[ordinalIndex + 1]
            }
        }

        // shift down if the top row went negative
        if (absoluteXpointer != Float.MAX_VALUE && absoluteXpointer < gridDelta) {
            val shiftY = -absoluteXpointer
            for (index in 0 until cellCount) {
                localCells[index * expectedRectValues + 1] += shiftY
                localCells[index * expectedRectValues + 3] += shiftY
            }
        }

        // clamp so no cell sits left of 0 or past the view's right edge
        var spreadLeft = Float.MAX_VALUE
        var spreadRight = -Float.MAX_VALUE
        for (col in 0 until cellCount) {
            if (labels[col].isEmpty()) continue
            if (localCells[col * expectedRectValues] < spreadLeft) spreadLeft =
                localCells[col * expectedRectValues]
            // expectedRectValues / 2 is 2, the right-edge slot of each quad.
            if (localCells[col * expectedRectValues + expectedRectValues / 2] > spreadRight) spreadRight =
                localCells[col * expectedRectValues + expectedRectValues / 2]
        }
        if (spreadLeft != Float.MAX_VALUE) {
            // A left overflow takes precedence over a right one. Example: if the right edge is
            // 1090 in a view 1080 wide, deltaX is -10.
            val deltaX: Float = if (spreadLeft < gridDelta) {
                -spreadLeft
            } else if (spreadRight > view.getWidth()) {
                view.getWidth() - spreadRight
            } else
                gridDelta
            if (deltaX != gridDelta) {
                for (i in 0 until cellCount) {
                    localCells[i * expectedRectValues] += deltaX
                    localCells[i * expectedRectValues + 2] += deltaX
                }
            }
        }

        // Clearing the other two maps leaves at most one kind of popup for this pointer.
        view.popups.remove(pointerId)
        view.actionGroups.remove(pointerId)
        // The size argument is 19dp when anchorIdx is 1 and 24dp otherwise, converted with the
        // view's density.
        view.pressedSets.put(
            pointerId,
            CandidateSet(
                localCells,
                labels,
                rimColor,
                System.nanoTime(),
                if (anchorIdx == 1) 19.0f * view.density else 24.0f * view.density,
                view.getResources().getDimension(R.dimen.bubble_top_margin)
            )
        )
        view.invalidate()
    }
}
