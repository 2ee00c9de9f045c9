package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Bundle
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.commit
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import java.util.ArrayList

/**
 * One lambda type reused for several purposes, selected by kind: some kinds return a color or a
 * pixel size, while the action kinds return Unit.
 */
class OriginalFragmentValueProvider(
    private val fragment: SelreTraOriginalFragment,
    private val kind: Int,
) : () -> Any {

    override fun invoke(): Any = when (kind) {
        0 -> ContextCompat.getColor(fragment.requireContext(), R.color.white_FF)
        1 -> {
            Stat.track("click", 110, mapOf("position" to "easy_note_detail_player_marker_entry"))
            if (fragment.isAdded) {
                if (fragment.annotations.isEmpty()) {
                    ToastUtils.showResourceText(fragment.requireContext(), R.string.easy_note_marker_empty)
                } else {
                    // Uses the player's position when it is positive. Otherwise it falls back to
                    // the start of the current annotation, and then to 0 when there is no player
                    // and no current annotation.
                    val positionMs = fragment.playerView?.getCurrentPositionMs().let { if (it != null && it > 0L) it else fragment.currentAnnotation?.startTimeMs ?: 0L }
                    val sheet = SelreTraMarkerSheetFragment().apply {
                        arguments = Bundle().apply {
                            // Copied into an ArrayList so the bundle receives a serializable
                            // snapshot of the annotations.
                            putSerializable("annotations", ArrayList(fragment.annotations))
                            putLong("initial_time_ms", positionMs)
                        }
                        dismissCallback = SelreTraOriginalCallback(fragment, 2)
                        lockStateListener = OriginalFragmentValueProvider(fragment, 4)
                        lockListener = SelreTraOriginalCallback(fragment, 3)
                    }
                    // Any existing marker sheet is removed in the same transaction, so only one
                    // sheet tagged "marker_sheet" stays in the container.
                    fragment.parentFragmentManager.commit {
                        (fragment.parentFragmentManager.findFragmentByTag("marker_sheet") as? SelreTraMarkerSheetFragment)?.let { remove(it) }
                        add(R.id.sheet_container, sheet, "marker_sheet")
                    }
                }
            }
            Unit
        }
        2 -> {
            Stat.track("click", 110, mapOf("position" to "easy_note_detail_player_rate_entry"))
            if (fragment.isAdded) {
                // Defaults to normal speed 1 when there is no player.
                val currentRate = fragment.playerView?.getCurrentRate() ?: 1f
                val sheet = SelreTraRatePickerSheetFragment().apply {
                    arguments = bundleOf("selected_rate" to currentRate)
                    rateListener = SelreTraOriginalCallback(fragment, 1)
                }
                sheet.show(fragment.parentFragmentManager, "rate_picker")
            }
            Unit
        }
        3 -> ContextCompat.getColor(fragment.requireContext(), R.color.orange_AC)
        // Clears the played sentence's anchor and redraws every sentence row with the "highlight"
        // payload, so rows can do a partial rebind instead of a full one. Does nothing when no
        // sentence is marked.
        4 -> { if (fragment.pendingHighlight != null) { fragment.pendingHighlight = null; fragment.adapter?.notifyItemRangeChanged(0, fragment.sentences.size, "highlight") }; Unit }
        5 -> ContextCompat.getColor(fragment.requireContext(), R.color.white_FF)
        6 -> ContextCompat.getColor(fragment.requireContext(), R.color.orange_AC)
        7 -> ContextCompat.getColor(fragment.requireContext(), R.color.blue_4A)
        else -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, fragment.resources.displayMetrics).toInt()
    }
}
