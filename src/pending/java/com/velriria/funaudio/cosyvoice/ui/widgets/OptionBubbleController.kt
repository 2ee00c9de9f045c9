/*
 * Shows an option popup for one pointer. It checks that there are four floats per label and a stem
 * of at least three floats, then copies both arrays and moves them into view coordinates. It
 * stores the result as the pointer's action group, replacing any popup entry, and triggers a
 * redraw. The pointer's pressed set is left untouched.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView
import com.velriria.funaudio.cosyvoice.ui.keyboard.ScoredCandidateSet

class OptionBubbleController(val view: KeyboardView) : callbacks.ShowOptionsCallback {
    override fun show(
        pointerId: Int,
        cellRects: FloatArray,
        labels: Array<String>,
        rimColor: Int,
        anchorIdx: Int,
        stemRect: FloatArray
    ) {
        val expectedRectValues = 4
        val expectedMinimumFloats = 4
        val expectedMinimumStemFloats = 3

        // Every label needs exactly one quad of left, top, right and bottom, and there must be at
        // least one cell.
        if (cellRects.size < expectedMinimumFloats || cellRects.size != labels.size * expectedRectValues || stemRect.size < expectedMinimumStemFloats || view.getWidth() <= 0) {
            Logger.e(
                "KeyBubbleView",
                "showOptions: bad geometry cells=${cellRects.size} labels=${labels.size} stem=${stemRect.size}, cause=invalid_argument"
            )
            return
        }

        val localCells = cellRects.copyOf()
        val localStem = stemRect.copyOf()

        // offset each cell's top and bottom into view coordinates
        for (index in 0 until localCells.size step expectedRectValues) {
            localCells[index + 1] += view.contentOffsetY
            localCells[index + 3] += view.contentOffsetY
        }

        // Of the stem's values, only index 2 is shifted by the vertical offset.
        localStem[2] += view.contentOffsetY

        view.popups.remove(pointerId)
        // The two size values are 25dp and 2dp in pixels.
        view.actionGroups.put(pointerId, ScoredCandidateSet(
            localCells,
            labels,
            rimColor,
            System.nanoTime(),
            25.0f * view.density,
            view.density * 2.0f,
            localStem
        ))
        view.invalidate()
    }
}
