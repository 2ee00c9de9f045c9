/*
 * Offers the pinyin display choice. The current value comes from AppPreferences.getPinyinDisplay.
 * A selection writes the option id as a string to "pinyin_display" in "keyboard_settings" and
 * posts the "request_pinyin_display" result with an empty bundle. apply updates the in-memory
 * preferences at once and writes to disk later, so listeners reading the preference when the
 * result arrives see the new value.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import android.os.Bundle
import com.velriria.funaudio.cosyvoice.AppPreferences

/**
 * 拼音显示设置。
 * 修改后写入 SharedPreferences 并发送 request_pinyin_display 结果。
 */
class PinyinDisplaySettingSheetFragment : OptionListSheetFragment() {

    override val titleResId: Int = R.string.sheet_pinyin_display_title

    override val options: List<SheetOption> by lazy {
        @Suppress("UNCHECKED_CAST")
        (FragmentActionTask(10, this).invoke() as List<SheetOption>)
    }

    override fun getCurrentValue(): String =
        AppPreferences.getPinyinDisplay(requireContext())

    override fun onOptionSelected(option: SheetOption) {
        val ctx = requireContext()
        val value = option.optionId
        ctx.getSharedPreferences("keyboard_settings", 0)
            .edit().putString("pinyin_display", value).apply()
        parentFragmentManager.setFragmentResult("request_pinyin_display", Bundle.EMPTY)
    }
}
