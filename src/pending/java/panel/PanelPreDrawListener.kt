/*
 * Listens for pre-draw passes and acts by kind. Kind 0 calls into a CoordinatorLayout on every
 * pass. Any other kind waits until the SharePanelDialog's panel has a height, then removes itself,
 * moves the panel down by that height and slides it back up. At the same time the mask and content
 * fade in over 240 ms, and ShareSheetHideTask runs when the content fade ends. Every pass returns
 * true, so drawing is never cancelled.
 */
package panel

import android.view.KeyEvent
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.velriria.funaudio.cosyvoice.ui.widgets.ShareSheetHideTask
import com.velriria.funaudio.cosyvoice.ui.widgets.SharePanelDialog

/**
 * Kind 0 forwards pre-draw passes to a [CoordinatorLayout]; any other kind plays the
 * share panel's entrance animation once the panel has been laid out.
 */
class PanelPreDrawListener(
    val target: KeyEvent.Callback,
    val kind: Int
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        when (kind) {
            0 -> {
                // The cast throws ClassCastException if a kind-0 listener was given any other
                // target.
                val panel = target as CoordinatorLayout
                panel.p(0)
                return true
            }
            else -> {
                val dialog = target as SharePanelDialog
                // A height of 0 means the panel has not been laid out yet, so the listener stays
                // attached and checks again on the next pass. The flag stops a second start.
                if (!dialog.enterAnimationStarted && dialog.panelView.height > 0) {
                    dialog.panelView.viewTreeObserver.removeOnPreDrawListener(this)
                    // With a height of 600 px, the panel starts 600 px below its resting place and
                    // animates to 0.
                    dialog.panelView.translationY = dialog.panelView.height.toFloat()
                    dialog.enterAnimationStarted = true
                    dialog.maskView.animate().alpha(1f).setDuration(240).start()
                    dialog.panelView.animate()
                        .translationY(0f)
                        .setDuration(240)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                    dialog.binding.content.animate().alpha(1f).setDuration(240)
                        .withEndAction(ShareSheetHideTask(dialog, 2)).start()
                }
                return true
            }
        }
    }
}
