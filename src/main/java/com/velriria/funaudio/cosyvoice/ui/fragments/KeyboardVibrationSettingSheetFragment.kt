/*
 * Offers an on/off choice for key vibration. The current value is read from HapticState. A
 * selection updates that in-memory flag, stores it in the "keyboard_settings" preferences under
 * "haptic_feedback_enabled", and posts the "request_keyboard_vibration" fragment result with an
 * empty bundle.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import android.os.Bundle
import haptics.HapticState

/**
 * 键盘按键震动设置：on / off
 * 修改后写入 SharedPreferences 并发送 request_keyboard_vibration 结果。
 */
class KeyboardVibrationSettingSheetFragment : OptionListSheetFragment() {

    override val titleResId: Int = R.string.sheet_keyboard_vibration_title

    override val options: List<SheetOption> by lazy {
        @Suppress("UNCHECKED_CAST")
        (FragmentActionTask(8, this).invoke() as List<SheetOption>)
    }

    override fun getCurrentValue(): String {
        // requireContext throws when the fragment is not attached, so this getter fails outside
        // attachment even though its result comes only from HapticState.
        requireContext()
        return if (HapticState.isHapticEnabled) "on" else "off"
    }

    override fun onOptionSelected(option: SheetOption) {
        val ctx = requireContext()
        // Any option id other than exactly "on" turns vibration off.
        val enabled = option.optionId == "on"
        // Update in-memory cache immediately
        HapticState.isHapticEnabled = enabled
        // Persist
        ctx.getSharedPreferences("keyboard_settings", 0)
            .edit().putBoolean("haptic_feedback_enabled", enabled).apply()
        // Notify listeners of the change
        parentFragmentManager.setFragmentResult("request_keyboard_vibration", Bundle.EMPTY)
    }
}
