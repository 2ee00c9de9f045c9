/*
 * Each preset rate becomes an option whose id and label are both its formatted text. A picked
 * option is mapped back to its float by formatting every preset again and comparing. The pick is
 * written into the arguments, so the checked row follows it.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import app.common.RateFormatter
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.OptionListSheetFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SheetOption

/**
 * The detail player's playback rate sheet, opened from the player's rate entry with the current
 * rate in "selected_rate": one row a preset rate, the current one checked; a picked rate is handed
 * to [rateListener].
 */
class SelreTraRatePickerSheetFragment : OptionListSheetFragment() {
    var rateListener: ((Float) -> Unit)? = null

    override val titleResId: Int = R.string.player_rate_title

    override val options: List<SheetOption> by lazy {
        RATES.map { SheetOption(RateFormatter.formatSpeed(it), RateFormatter.formatSpeed(it), null) }
    }

    /**
     * With no arguments or no stored rate, 1f counts as current, so the 1.0 row is checked.
     */
    override fun getCurrentValue(): String = RateFormatter.formatSpeed(arguments?.getFloat("selected_rate", 1f) ?: 1f)

    override fun onOptionSelected(option: SheetOption) {
        val rate = RATES.first { RateFormatter.formatSpeed(it) == option.optionId }
        arguments?.putFloat("selected_rate", rate)
        rateListener?.invoke(rate)
    }

    companion object {
        /** The rates RateFormatter names. */
        val RATES = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)
    }
}
