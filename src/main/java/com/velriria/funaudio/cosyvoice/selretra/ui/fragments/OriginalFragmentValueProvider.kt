package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.util.TypedValue
import androidx.core.os.bundleOf
import com.velriria.funaudio.cosyvoice.Stat

/**
 * One lambda type reused for several purposes, selected by kind: some kinds return a color or a
 * pixel size, while the action kinds return Unit.
 * Build copy: the player's rate entry (kind 2) and the text size (every other kind); the colors,
 * the marker entry and the highlight reset stay in the whole file in src/pending.
 */
class OriginalFragmentValueProvider(
    private val fragment: SelreTraOriginalFragment,
    private val kind: Int,
) : () -> Any {

    override fun invoke(): Any = when (kind) {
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
        else -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, fragment.resources.displayMetrics).toInt()
    }
}
