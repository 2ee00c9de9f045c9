/*
 * Offers the polish level choice, backed by AppPreferences.PolishLevel. Option ids are enum
 * constant names, and the current value is the stored level's name. A selection stores the level,
 * passes its engineLevel to VoiceInputManager, then posts "request_polish_level".
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import android.os.Bundle
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.VoiceInputManager

/**
 * 底部滑出的润色程度选择卡片。
 */
class PolishLevelSettingSheetFragment : OptionListSheetFragment() {

    override val titleResId: Int = R.string.sheet_polish_level_title

    override val options: List<SheetOption> by lazy {
        @Suppress("UNCHECKED_CAST")
        (PolishLevelOptionsSupplier(this, 0).invoke() as List<SheetOption>)
    }

    override fun getCurrentValue(): String = AppPreferences.getPolishLevel(requireContext()).name

    override fun onOptionSelected(option: SheetOption) {
        // valueOf throws IllegalArgumentException unless the option id exactly matches a constant
        // name, so options must be built from those names.
        val level = AppPreferences.PolishLevel.valueOf(option.optionId)
        val ctx = requireContext()
        AppPreferences.setPolishLevel(ctx, level)
        VoiceInputManager.setPolishLevel(level.engineLevel)
        parentFragmentManager.setFragmentResult("request_polish_level", Bundle.EMPTY)
    }
}
