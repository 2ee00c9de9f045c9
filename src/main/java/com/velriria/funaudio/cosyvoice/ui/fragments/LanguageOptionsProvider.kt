/*
 * Supplies the language picker's data, with kind choosing what invoke returns: 0 builds the list
 * of five ChoiceItem entries, and the other kinds return the subtitle for one language, where any
 * value outside 0 to 4 acts as Korean. Each list entry gets a new provider of the matching kind as
 * its subtitle, so the subtitle text is produced only when that provider is invoked, and each call
 * asks the fragment again whether that language is current. Because invoke returns Any, callers
 * must cast the result to a list or a string.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R

class LanguageOptionsProvider(
    val fragment: LanguageSelectionSheetFragment,
    val kind: Int
) : () -> Any {

    override fun invoke(): Any {
        return when (kind) {
            // Each id matches the code checked by its subtitle kind: "ja" pairs with kind 4, which
            // calls isCurrentLanguage("ja").
            0 -> listOf(
                ChoiceItem(
                    id = "zh_CN",
                    title = fragment.getString(R.string.lang_zh_title),
                    subtitle = LanguageOptionsProvider(
                        fragment,
                        1
                    )
                ),
                ChoiceItem(
                    id = "zh_TW",
                    title = fragment.getString(R.string.lang_zh_twn),
                    subtitle = LanguageOptionsProvider(
                        fragment,
                        2
                    )
                ),
                ChoiceItem(
                    id = "en",
                    title = fragment.getString(R.string.lang_ed_title),
                    subtitle = LanguageOptionsProvider(
                        fragment,
                        3
                    )
                ),
                ChoiceItem(
                    id = "ja",
                    title = fragment.getString(R.string.lang_ja_title),
                    subtitle = LanguageOptionsProvider(
                        fragment,
                        4
                    )
                ),
                ChoiceItem(
                    id = "ko",
                    title = fragment.getString(R.string.lang_ko_title),
                    subtitle = LanguageOptionsProvider(
                        fragment,
                        5
                    )
                )
            )
            // The current language shows the shared badge text instead of its switch description,
            // and the other four subtitle kinds follow the same pattern.
            1 -> if (fragment.isCurrentLanguage("zh_CN")) {
                fragment.getString(R.string.current_language_badge)
            } else {
                fragment.getString(R.string.switch_to_lang_zh_desc)
            }
            2 -> if (fragment.isCurrentLanguage("zh_TW")) {
                fragment.getString(R.string.current_language_badge)
            } else {
                fragment.getString(R.string.switch_to_lang_zh_twn_desc)
            }
            3 -> if (fragment.isCurrentLanguage("en")) {
                fragment.getString(R.string.current_language_badge)
            } else {
                fragment.getString(R.string.switch_to_lang_ed_desc)
            }
            4 -> if (fragment.isCurrentLanguage("ja")) {
                fragment.getString(R.string.current_language_badge)
            } else {
                fragment.getString(R.string.switch_to_lang_ja_desc)
            }
            else -> if (fragment.isCurrentLanguage("ko")) {
                fragment.getString(R.string.current_language_badge)
            } else {
                fragment.getString(R.string.switch_to_lang_ko_desc)
            }
        }
    }
}
