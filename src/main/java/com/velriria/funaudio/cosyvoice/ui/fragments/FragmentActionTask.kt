/*
 * Supplies option lists and close actions for several bottom sheets through one ActionCallback
 * keyed by kind. List kinds return ChoiceItems that pair a stable key with a label read through
 * the target fragment's getString. Close kinds dismiss the target and return Unit, and so does any
 * kind without a branch.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption

/**
 * Behaviour depends on kind, and target must be the type that branch casts to, or the cast throws
 * ClassCastException.
 * Build copy: the option sheets' kinds (2, 8, 9, 10, 11, 14), the traditional Chinese schema
 * sheet's close (12), the memo language sheet's close (13) and the week picker's close (15) are
 * joined; the full file is in src/pending.
 */
class FragmentActionTask(val kind: Int, val target: Any?) : ActionCallback {

    /**
     * A when matches by value, so the order of the branches does not matter (10 follows 13). The
     * target is cast only inside the branch that kind selects.
     */
    override fun invoke(): Any? {
        when (kind) {
            // Each ChoiceItem takes the key first and the localized label second. These items pass
            // null as the third argument, whereas kind 14 passes a listener there.
            2 -> {
                val fragment = target as EnvSelectionSheetFragment
                return listOf(
                    ChoiceItem(
                        "production",
                        fragment.getString(R.string.env_prod),
                        null
                    ),
                    ChoiceItem(
                        "pre",
                        fragment.getString(R.string.env_pre),
                        null
                    )
                )
            }
            8 -> {
                val fragment = target as KeyboardVibrationSettingSheetFragment
                return listOf(
                    ChoiceItem(
                        "on",
                        fragment.getString(R.string.home_keyboard_vibration_on_label),
                        null
                    ),
                    ChoiceItem(
                        "off",
                        fragment.getString(R.string.home_keyboard_vibration_off_label),
                        null
                    )
                )
            }
            // This branch returns Unit after dismissing, not a list.
            9 -> {
                (target as OptionListSheetFragment).dismiss()
            }
            // There are six retention keys, listed in display order: 1d, 7d, 15d, 30d, manual,
            // none.
            11 -> {
                val fragment = target as RecordRetentionSheetFragment
                return listOf(
                    ChoiceItem(
                        "1d",
                        fragment.getString(R.string.settings_record_retention_one_day_label),
                        null
                    ),
                    ChoiceItem(
                        "7d",
                        fragment.getString(R.string.settings_record_retention_seven_days_label),
                        null
                    ),
                    ChoiceItem(
                        "15d",
                        fragment.getString(R.string.settings_record_retention_fifteen_days_label),
                        null
                    ),
                    ChoiceItem(
                        "30d",
                        fragment.getString(R.string.settings_record_retention_thirty_days_label),
                        null
                    ),
                    ChoiceItem(
                        "manual",
                        fragment.getString(R.string.settings_record_retention_manual_label),
                        null
                    ),
                    ChoiceItem(
                        "none",
                        fragment.getString(R.string.settings_record_retention_none_label),
                        null
                    )
                )
            }
            12 -> {
                (target as TraditionalChineseSchemaPickerBottomSheet).dismiss()
            }
            13 -> {
                (target as TranslationLanguagePickerBottomSheet).dismiss()
            }
            10 -> {
                val fragment = target as PinyinDisplaySettingSheetFragment
                return listOf(
                    ChoiceItem(
                        "input",
                        fragment.getString(R.string.home_pinyin_display_input_label),
                        null
                    ),
                    ChoiceItem(
                        "candidate",
                        fragment.getString(R.string.home_pinyin_display_candidate_label),
                        null
                    )
                )
            }
            // The five languages keep this fixed order in the returned list.
            14 -> {
                val options = listOf(
                    TranslationLanguageOption.ENGLISH,
                    TranslationLanguageOption.TC_CHINESE,
                    TranslationLanguageOption.CANTONESE,
                    TranslationLanguageOption.JAPANESE,
                    TranslationLanguageOption.KOREAN
                )
                // The cast sits inside the lambda, so it runs once per option, and a wrong target
                // throws on the first option before any item is built.
                return options.map { option ->
                    val fragment = target as TranslationLanguageSheetFragment
                    // Each item gets a HistoryDetailClickListener of kind 3 that holds the
                    // fragment and that item's own option.
                    ChoiceItem(
                        option.code,
                        fragment.getString(option.labelRes),
                        HistoryDetailClickListener(3, fragment, option)
                    )
                }
            }
            // Unlike dismiss, dismissAllowingStateLoss does not throw when the fragment's state
            // has already been saved.
            15 -> {
                val fragment = target as WeeklyRangePickerSheetFragment
                fragment.dismissAllowingStateLoss()
            }
            else -> {
                // Build copy: the other kinds stay in src/pending.
            }
        }
        // This is the shared return for the dismiss kinds and for unmatched kinds; the list kinds
        // have already returned above.
        return Unit
    }
}
