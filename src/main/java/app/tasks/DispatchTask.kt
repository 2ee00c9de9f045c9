package app.tasks

import android.view.View
import com.velriria.funaudio.cosyvoice.ui.fragments.AnimationHolder
import com.velriria.funaudio.cosyvoice.ui.fragments.LayoutChangeListener
import com.velriria.funaudio.cosyvoice.ui.fragments.RecordReviewCardController

/**
 * Runnable that performs one of several small tasks, selected by [kind],
 * on the three arguments it was created with.
 * Build copy: only the review card's generating animation (kind 13) is joined; the full file is in src/pending.
 */
class DispatchTask(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
) : Runnable {

    override fun run() {
        when (kind) {
            13 -> {
                val view = first as View
                if (view.isAttachedToWindow) {
                    val holder = second as AnimationHolder
                    val controller = third as RecordReviewCardController
                    // A view with no width yet waits for its next layout before animating; the
                    // listener is kept in the holder.
                    if (view.width <= 0) {
                        val listener = LayoutChangeListener(1, holder, controller)
                        holder.state = listener
                        view.addOnLayoutChangeListener(listener)
                    } else {
                        RecordReviewCardController.startSlideAnimation(holder, view.width)
                    }
                }
            }
        }
    }
}
