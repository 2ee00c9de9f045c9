package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View

/** Build copy: kind 0 (hot words tab indicator) is in the full file in src/pending. */
class LayoutChangeListener(
    val kind: Int,
    val target: Any?,
    val extra: Any?
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        left2: Int,
        top2: Int,
        right2: Int,
        bottom2: Int
    ) {
        when (kind) {
            else -> {
                // Waits for a real width, because the slide distance is the view width.
                if (view.width > 0) {
                    view.removeOnLayoutChangeListener(this)
                    val holder = target as AnimationHolder
                    // The holder's state is cleared only if it still points at this listener and
                    // was not replaced.
                    if (holder.state === this) {
                        holder.state = null
                    }
                    RecordReviewCardController.startSlideAnimation(holder, view.width)
                }
            }
        }
    }
}
