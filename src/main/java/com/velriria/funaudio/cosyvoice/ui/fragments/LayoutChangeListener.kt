/*
 * Runs a one-time action after layout. Kind 0 moves the HotWordsFragment tab indicator to the
 * TextView passed in extra. Any other kind waits for a non-zero width and then starts the slide
 * animation with that width.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import android.widget.TextView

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
            0 -> {
                // The listener removes itself first, so the indicator moves on the first layout
                // change only.
                view.removeOnLayoutChangeListener(this)
                (target as HotWordsFragment).moveTabIndicator(extra as TextView)
            }
            else -> {
                // Layout passes with zero width leave the listener attached, so it fires again on
                // the next layout.
                if (view.width > 0) {
                    view.removeOnLayoutChangeListener(this)
                    val holder = target as AnimationHolder
                    // The identity check clears the holder's state only if it still refers to this
                    // listener, which leaves a newer listener in place.
                    if (holder.state === this) {
                        holder.state = null
                    }
                    RecordReviewCardController.startSlideAnimation(holder, view.width)
                }
            }
        }
    }
}
