/*
 * Lets the user pick the app language. The value saved in LocaleManager marks the current row.
 * Picking a row saves and applies that language, launches MainActivity with CLEAR_TOP and
 * NEW_TASK, and finishes the host activity. A note label replaces the base class's empty spacer
 * below the options.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import android.content.Context
import android.content.Intent
import android.view.View
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.ui.MainActivity

/**
 * 语言选择：保存到 LocaleManager 后立即重启 MainActivity 生效。
 */
class LanguageSelectionSheetFragment : OptionListSheetFragment() {

    override val titleResId: Int = R.string.sheet_language_title

    override val options: List<SheetOption> by lazy {
        @Suppress("UNCHECKED_CAST")
        (LanguageOptionsProvider(this, 0).invoke() as List<SheetOption>)
    }

    override fun createSpacerView(context: Context, density: Float): View =
        OptionListSheetFragment.createLabelView(context, density, getString(R.string.sheet_language_note))

    override fun getCurrentValue(): String = LocaleManager.getSavedLanguage(requireContext())

    override fun onOptionSelected(option: SheetOption) {
        val ctx = requireContext()
        LocaleManager.saveLanguage(ctx, option.optionId)
        LocaleManager.applyLocale(ctx)
        // 重启 MainActivity 使语言设置生效。
        val intent = Intent(requireContext(), MainActivity::class.java)
        // CLEAR_TOP removes any activities above an existing MainActivity in its task. Finishing
        // the host afterwards keeps it from staying on the back stack with the old locale.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        activity?.finish()
    }

    /**
     * Compares the raw option id with the saved string, so option ids must match exactly the form
     * LocaleManager stores.
     */
    fun isCurrentLanguage(language: String): Boolean =
        LocaleManager.getSavedLanguage(requireContext()) == language
}
