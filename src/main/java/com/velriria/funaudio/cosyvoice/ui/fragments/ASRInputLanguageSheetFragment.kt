/*
 * A thin option sheet: the base class draws the options, and this class supplies them, reads the
 * stored choice and writes a new one.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.os.Bundle
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R

/**
 * The speech input language sheet: the codes of [com.velriria.funaudio.cosyvoice.LanguageCodes]
 * as [AsrLanguageSupplier] names them; the choice is kept in the tutorial preferences under
 * asr_input_language ("auto" until one is picked).
 */
class ASRInputLanguageSheetFragment : OptionListSheetFragment() {

    override val titleResId = R.string.asr_input_language_title

    /**
     * Built once, on first use; the supplier's result is cast to a list of options without a
     * check.
     */
    @Suppress("UNCHECKED_CAST")
    override val options by lazy { AsrLanguageSupplier(this, 0).invoke() as List<SheetOption> }

    override fun getCurrentValue(): String = getStoredLanguage(requireContext())

    override fun onOptionSelected(option: SheetOption) {
        // apply writes in the background but updates the in-memory preferences at once, so a read
        // made right after the result already sees the new code.
        AppPreferences.getTutorialPrefs(requireContext()).edit().putString(KEY, option.optionId).apply()
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle.EMPTY)
    }

    companion object {
        const val RESULT_KEY = "request_asr_input_language"
        const val KEY = "asr_input_language"

        @JvmStatic
        fun getStoredLanguage(context: Context): String =
            AppPreferences.getTutorialPrefs(context).getString(KEY, null) ?: "auto"
    }
}
