package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.view.View
import androidx.core.os.bundleOf
import com.velriria.funaudio.cosyvoice.SourceLanguageOption
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Single click listener shared by several sheets and views; kind selects the branch, and target
 * and payload are cast to the types that branch expects, so a mismatched pair throws
 * ClassCastException on click.
 * Build copy: the add-keyboard sheet's languages (kind 1), the history privacy banner's close
 * (kind 2), the option sheets' rows (kind 3) and the memo language sheet's rows (kinds 7 and 8)
 * are joined; the full file is in src/pending.
 */
class ControlClickListener(
    val kind: Int,
    val target: Any,
    val payload: Any
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
        1 -> { val sheet = target as AddKeyboardBottomSheet
                val language = payload as String
                // Languages without a mapped layout produce a result holding only the language
                // key, so the receiver must treat layout as optional.
                val layout = when (language) {
                    "de" -> "qwertz"
                    "en" -> "qwerty"
                    "es" -> "spanish_qwerty"
                    "fr" -> "azerty"
                    "it" -> "italian_qwerty"
                    "ko" -> "hangul"
                    "pt" -> "portuguese_qwerty"
                    else -> null
                }
                Logger.i("AddKeyboardSheet", "selectLanguage: lang=$language layout=$layout")
                val result = if (layout != null) {
                    bundleOf("language" to language, "layout" to layout)
                } else {
                    bundleOf("language" to language)
                }
                sheet.parentFragmentManager.setFragmentResult("request_add_keyboard", result)
                // dismissAllowingStateLoss avoids a crash if the click lands after the host state
                // has been saved.
                sheet.dismissAllowingStateLoss()
            }
        2 -> { val fragment = payload as InputMethodHistoryFragment
                (target as View).visibility = View.GONE
                try {
                    val context = fragment.requireContext()
                    context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("history_privacy_banner_dismissed", true).apply()
                } catch (e: Exception) {
                    Logger.w("InputMethodHistoryFrag", "privacy banner: persist flag failed, cause=${e.message}")
                }
            }
        3 -> { val option = payload as SheetOption
                val fragment = target as OptionListSheetFragment
                // Taps on disabled options are ignored entirely.
                if (!fragment.isOptionEnabled(option)) return
                // Reselecting the current value just closes the sheet without reporting a change.
                if (option.optionId == fragment.getCurrentValue()) {
                    fragment.dismissAllowingStateLoss()
                } else {
                    fragment.onOptionSelected(option)
                    // Rows are rebound so the new selection shows during the delay before
                    // dismissal.
                    fragment.rows.forEach { row -> row.invoke() }
                    // Any earlier pending dismiss is cancelled so rapid taps leave only one
                    // delayed dismissal queued.
                    fragment.pendingRunnable?.let { fragment.handler.removeCallbacks(it) }
                    fragment.pendingRunnable = FragmentDispatchRunnable(fragment, 2)
                    fragment.handler.postDelayed(fragment.pendingRunnable!!, fragment.delayMillis)
                }
            }
        7 -> { val sheet = target as TranslationLanguagePickerBottomSheet
                sheet.sourceOption = payload as SourceLanguageOption
                sheet.updateSourceSelection()
            }
        8 -> { val sheet = target as TranslationLanguagePickerBottomSheet
                sheet.translationOption = payload as TranslationLanguageOption
                sheet.updateTranslationSelection()
            }
        }
    }
}
