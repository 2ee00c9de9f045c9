/*
 * Opens one bottom sheet per tap, choosing the picker by the two flags; isChinese is checked
 * first, so it wins when both are set.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.view.View
import com.velriria.funaudio.cosyvoice.ui.fragments.ChineseLayoutPickerBottomSheet
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

/**
 * A keyboard row's tap: opens the layout picker of its language to switch it (Chinese, Japanese,
 * else traditional Chinese's schema), on the current choice.
 */
class LayoutPickerClickListener(
    val isChinese: Boolean,
    val activity: KeyboardLayoutAndSelectionActivity,
    val isJapanese: Boolean,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val fm = activity.supportFragmentManager
        when {
            isChinese -> ChineseLayoutPickerBottomSheet().show(fm, "chinese_layout_picker")
            // The picker opens on the layout of the first keyboard whose language is "ja", or on
            // null when there is none; the traditional branch below reads the first "zh-tw"
            // keyboard's schema the same way.
            isJapanese -> FragmentFactory.newJapaneseLayoutPicker(false, activity.keyboards.firstOrNull { it.language == "ja" }?.layout)
                .show(fm, "japanese_layout_picker")
            else -> FragmentFactory.newTraditionalChineseSchemaPicker(false, activity.keyboards.firstOrNull { it.language == "zh-tw" }?.schema)
                .show(fm, "traditional_chinese_schema_picker")
        }
    }
}
