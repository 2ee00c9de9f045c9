/*
 * Holds one record row's views and the two animators that run on it. stopSpinner and stopPulse
 * each cancel their animator and drop the reference, so a reused row starts with nothing running.
 * setHighlighted marks the row while its menu is open.
 */
package app.ui.lists

import android.animation.ObjectAnimator
import androidx.recyclerview.widget.RecyclerView
import bindings.HistoryEntryBinding

/** Holder of one record row; keeps the retry spinner and the placeholder pulse it runs. */
class HistoryEntryViewHolder(val adapter: HistoryListAdapter, val binding: HistoryEntryBinding) :
    RecyclerView.ViewHolder(binding.root) {
    var spinnerAnimator: ObjectAnimator? = null
    var pulseAnimator: ObjectAnimator? = null

    fun stopSpinner() {
        spinnerAnimator?.cancel()
        spinnerAnimator = null
        // Cancelling leaves the icon at whatever angle the spin had reached, so the rotation is
        // reset here.
        binding.spinnerIcon.rotation = 0f
    }

    /** Marks the row whose menu is open. */
    fun setHighlighted(highlighted: Boolean) {
        binding.rowContainer.isActivated = highlighted
        // The highlight shows as 60% opacity, plus the activated state for state-list backgrounds.
        binding.rowContainer.alpha = if (highlighted) 0.6f else 1f
    }

    fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
    }
}
