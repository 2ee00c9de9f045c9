/*
 * The sheet's views are built in code on each onCreateView, from public fields the opener must set
 * before the view is created. The switch starts checked for display mode 0, and the current
 * language row gets a check mark. Clicks go to SheetActionClickListener: kind 1 with the switch,
 * and kind 2 with a row's language. The title's click goes to SheetValueSupplier kind 1. The
 * fragment itself only lays out the views.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.TranslationSelectionListener

/**
 * The memo detail's translation sheet: the bilingual switch (display mode 0 shows the original
 * with the translation, 1 the translation alone; [secondPicker] gets the new mode) and a row per
 * target language, [selectedLanguage] marked ([firstPicker] gets the picked one, then the sheet closes).
 */
class SelreTraTranslationSheetFragment : BottomSheetDialogFragment() {
    @JvmField
    var displayMode = 0
    @JvmField
    var selectedLanguage = TranslationLanguageOption.NONE
    @JvmField
    var firstPicker: TranslationSelectionListener? = null
    @JvmField
    var secondPicker: TranslationSelectionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // Padding is in raw pixels, not dp, so it covers less of the screen on denser displays.
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 32, 48, 32) }
        val title = TextView(ctx).apply { setText(R.string.memo_translation_title); textSize = 18f }
        title.setOnClickListener { SheetValueSupplier(1, this).invoke() }
        root.addView(title)
        val switch = SwitchCompat(ctx).apply {
            setText(R.string.memo_translation_bilingual)
            isChecked = displayMode == 0
        }
        switch.setOnClickListener(SheetActionClickListener(1, this, switch))
        root.addView(switch)
        // Rows follow the enum's declaration order, and NONE is listed as a row too.
        for (option in TranslationLanguageOption.entries) {
            val row = TextView(ctx).apply {
                // The mark is computed once, so changing selectedLanguage after the view exists
                // does not move it.
                text = if (option == selectedLanguage) "✓ " + getString(option.labelRes) else getString(option.labelRes)
                setPadding(0, 24, 0, 24)
            }
            row.setOnClickListener(SheetActionClickListener(2, this, option))
            root.addView(row)
        }
        return root
    }
}
