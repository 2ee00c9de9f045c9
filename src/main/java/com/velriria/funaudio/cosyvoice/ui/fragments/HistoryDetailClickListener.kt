package com.velriria.funaudio.cosyvoice.ui.fragments

import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption

/**
 * Menu and picker callback; kind selects the branch, and target and payload must match the types
 * that branch casts to.
 * Build copy: only the translation-language sheet's subtitle (kind 3) is joined; the full file is in src/pending.
 */
class HistoryDetailClickListener(
    val kind: Int,
    val target: Any,
    val payload: Any
) : ActionCallback {

    override fun invoke(): Any {
        return when (kind) {
        // This branch returns the option's localized label rather than Unit, so callers of kind 3
        // use the return value.
        3 -> { (target as TranslationLanguageSheetFragment).getString((payload as TranslationLanguageOption).labelRes)
        }
        else -> Unit
        }
    }

}
