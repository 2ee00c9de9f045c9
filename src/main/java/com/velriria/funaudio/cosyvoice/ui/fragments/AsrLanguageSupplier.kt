/*
 * Builds the ASR input-language choices and their descriptions. Type 0 returns one ChoiceItem for
 * each entry of LanguageCodes.languages. Each item carries a new supplier of type 1, 2 or 3, which
 * returns the matching description string when it is invoked.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.LanguageCodes
import com.velriria.funaudio.cosyvoice.R

class AsrLanguageSupplier(
    val fragment: ASRInputLanguageSheetFragment,
    val type: Int
) : ActionCallback {

    /**
     * The return type is Any because type 0 yields a List and every other type yields a String.
     */
    override fun invoke(): Any = when (type) {
        // Only "ja" and "ko" get their own labels. Every other code, however many there are, gets
        // the same "all" label and the type 3 description.
        0 -> LanguageCodes.languages.map { code ->
            when (code) {
                "ja" -> ChoiceItem(
                    code,
                    fragment.getString(R.string.asr_input_language_ja),
                    AsrLanguageSupplier(fragment, 1)
                )
                "ko" -> ChoiceItem(
                    code,
                    fragment.getString(R.string.asr_input_language_ko),
                    AsrLanguageSupplier(fragment, 2)
                )
                else -> ChoiceItem(
                    code,
                    fragment.getString(R.string.asr_input_language_all),
                    AsrLanguageSupplier(fragment, 3)
                )
            }
        }
        1 -> fragment.getString(R.string.asr_input_language_ja_desc)
        2 -> fragment.getString(R.string.asr_input_language_ko_desc)
        else -> fragment.getString(R.string.asr_input_language_all_desc)
    }
}
