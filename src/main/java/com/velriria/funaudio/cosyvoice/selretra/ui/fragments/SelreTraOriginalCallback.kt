/*
 * One callable serves three sheet events of the original tab, told apart by the kind fixed at
 * construction; it updates the player's rate or the fragment's current marker, and kinds 2 and 3
 * then refresh every row with a partial payload instead of a full rebind.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation

/**
 * The original tab's sheet callbacks, chosen by kind. Kind 1: the rate sheet picked a rate, which
 * the player plays at. Kind 2: the marker sheet is going, so no marker is current. Kind 3: the
 * marker sheet locked to a marker, which becomes current and the player goes to.
 */
class SelreTraOriginalCallback(private val fragment: SelreTraOriginalFragment, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            // For kind 1, p1 must be a Float, and for kind 3 a SelreTraAnnotation; any other value
            // throws ClassCastException.
            1 -> fragment.playerView?.setRate(p1 as Float)
            2 -> fragment.currentAnnotation = null
            3 -> (p1 as SelreTraAnnotation).let { fragment.currentAnnotation = it; fragment.seekTo(it.startTimeMs) }
        }
        // The rows redraw their marks, the current marker's in its own colour.
        if (kind != 1) fragment.adapter?.notifyItemRangeChanged(0, fragment.sentences.size, "highlight")
    }
}
