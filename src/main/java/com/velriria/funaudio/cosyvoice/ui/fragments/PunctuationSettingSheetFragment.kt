/*
 * Shows the punctuation modes as sheet options and marks the stored mode as current. On a pick, it
 * saves the mode, passes its numeric value to VoiceInputManager and notifies the parent fragment.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.VoiceInputManager

class PunctuationSettingSheetFragment :
    OptionListSheetFragment() {

    @Suppress("UNCHECKED_CAST")
    override val options by lazy { PunctuationOptionsSupplier(this, 0).invoke() as List<SheetOption> }

    override val titleResId = R.string.title_punctuation_setting

    override fun getCurrentValue(): String =
        AppPreferences.getPunctuationMode(requireContext()).name

    override fun onOptionSelected(option: SheetOption) {
        // Option ids are enum constant names, the same form getCurrentValue returns; valueOf
        // throws IllegalArgumentException for any other id.
        val mode = AppPreferences.PunctuationMode.valueOf(option.optionId)
        AppPreferences.getTutorialPrefs(requireContext()).edit()
            .putInt("punctuation_mode", mode.value).apply()
        VoiceInputManager.setPunctMode(mode.value)
        parentFragmentManager.setFragmentResult("request_punctuation", Bundle.EMPTY)
    }
}
