/*
 * Fills the option sheet with the retention policies, marks the one DailyReviewApi holds, and
 * stores a new pick by its option id.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R

/**
 * How long the input records are kept (FragmentActionTask 11 lists the policies), opened from the
 * History tab's More menu: shows the stored policy and saves the one picked.
 */
class RecordRetentionSheetFragment : OptionListSheetFragment() {

    override val titleResId: Int = R.string.input_method_settings_retention_name

    /**
     * Built on first use, so FragmentActionTask runs once per sheet; its result is cast without a
     * check.
     */
    override val options: List<SheetOption> by lazy {
        @Suppress("UNCHECKED_CAST")
        (FragmentActionTask(11, this).invoke() as List<SheetOption>)
    }

    override fun getCurrentValue(): String = DailyReviewApi.getRetention()

    override fun onOptionSelected(option: SheetOption) {
        DailyReviewApi.setRetention(option.optionId)
    }
}
