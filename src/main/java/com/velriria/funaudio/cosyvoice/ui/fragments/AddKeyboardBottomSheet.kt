/*
 * Builds the sheet's rows on each view creation, from a fixed language list minus the languages
 * the user's keyboards already have. The rows keep the list's order, each row's listener carries
 * its language code, and the title bar's close action dismisses the sheet.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.SheetAddKeyboardBinding
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyViewUtils

/**
 * The keyboard list's add sheet: one row per language not yet added; a tap reports it as
 * request_add_keyboard (ControlClickListener kind 1, with its layout where the language has one).
 */
class AddKeyboardBottomSheet : BaseBottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = SheetAddKeyboardBinding.inflate(inflater, container, false)
        KeyViewUtils.bindKeyView(b.titleBar.root, R.string.add_keyboard_title, false, { dismiss() })
        // A null keyboard list counts as none added, so every language is offered; languages match
        // by code, so "zh" and "zh-tw" are distinct.
        val added = AppPreferences.getUserKeyboards(requireActivity())?.map { it.language }.orEmpty()
        for ((language, label) in LANGUAGES) {
            // When every language has been added, the container stays empty.
            if (language in added) continue
            val row = inflater.inflate(R.layout.item_sheet_language, b.languageContainer, false) as TextView
            row.setText(label)
            row.setOnClickListener(ControlClickListener(1, this, language))
            b.languageContainer.addView(row)
        }
        return b.root
    }

    override fun getTheme(): Int = R.style.TransparentBottomSheetDialog

    /**
     * The codes are also the keys matched against the added keyboards' languages.
     */
    companion object {
        /** The languages a keyboard exists for, named as the keyboard list names them. */
        val LANGUAGES = listOf(
            "zh" to R.string.keyboard_lang_zh, "zh-tw" to R.string.keyboard_lang_zh_tw, "en" to R.string.keyboard_lang_en,
            "ja" to R.string.keyboard_lang_ja, "ko" to R.string.keyboard_lang_ko, "fr" to R.string.keyboard_lang_fr,
            "de" to R.string.keyboard_lang_de, "es" to R.string.keyboard_lang_es, "it" to R.string.keyboard_lang_it,
            "pt" to R.string.keyboard_lang_pt,
        )
    }
}
