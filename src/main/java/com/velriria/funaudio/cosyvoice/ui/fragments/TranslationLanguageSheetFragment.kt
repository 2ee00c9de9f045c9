/*
 * An option-list sheet for the translation language gets its options lazily from
 * FragmentActionTask(14) and reports the saved language's code as the current value. Choosing an
 * option writes that code under translation_language in the tutorial preferences and posts an
 * empty result under RESULT_KEY.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption

class TranslationLanguageSheetFragment : OptionListSheetFragment() {

    override val titleResId = R.string.st_translation_language

    val optionsLazy = lazy(FragmentActionTask(14, this))

    @Suppress("UNCHECKED_CAST")
    override val options: List<SheetOption> get() = optionsLazy.value as List<SheetOption>

    override fun getCurrentValue(): String = AppPreferences.getTranslationLanguage(requireContext()).code

    override fun onOptionSelected(option: SheetOption) {
        // first throws if no entry's code equals optionId, so every sheet option id must be a
        // TranslationLanguageOption code.
        val selected = TranslationLanguageOption.entries.first { it.code == option.optionId }
        AppPreferences.getTutorialPrefs(requireContext()).edit().putString("translation_language", selected.code).apply()
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle.EMPTY)
    }

    override fun createSpacerView(ctx: Context, dp: Float): View =
        OptionListSheetFragment.createLabelView(ctx, dp, getString(R.string.st_translation_language_settings))

    companion object {
        const val RESULT_KEY = "request_translation_language"
    }
}
