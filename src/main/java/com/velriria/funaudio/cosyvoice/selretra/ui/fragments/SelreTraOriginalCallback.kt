package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

/**
 * The original tab's sheet callbacks, chosen by kind. Kind 1: the rate sheet picked a rate, which
 * the player plays at. (Kinds 2 and 3, the marker sheet's dismiss and lock, come with that sheet.)
 */
class SelreTraOriginalCallback(private val fragment: SelreTraOriginalFragment, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            1 -> fragment.playerView?.setRate(p1 as Float)
        }
    }
}
