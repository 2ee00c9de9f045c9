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
        binding.spinnerIcon.rotation = 0f
    }

    fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
    }
}
