/*
 * Applies the result bundles from the keyboard layout and schema pickers to the activity's
 * keyboard list. The branch depends on the layoutKind fixed at construction. Each branch either
 * calls activity.addKeyboard, or overwrites the matching entry in activity.keyboards, saves that
 * list through AppPreferences and refreshes keyboardAdapter. In add mode, a language with no
 * layout opens a second picker instead of changing anything.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import androidx.core.os.bundleOf
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.UserKeyboard
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.ChineseLayoutPickerBottomSheet
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

/**
 * 键盘布局选择结果的监听器：按 [layoutKind] 分发结果。
 * 0：添加语言，1：日文布局，2：中文布局，其他：繁体中文方案。
 */
class KeyboardLayoutResultListener(
    val activity: KeyboardLayoutAndSelectionActivity,
    val layoutKind: Int,
) : FragmentResultListener {
/**
 * requestKey is never read, so the same bundle gives the same outcome under any key.
 */
override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        when (layoutKind) {
            // A bundle with both language and layout adds the keyboard directly with an empty
            // schema. A language without a layout opens a picker. A bundle with no language does
            // nothing.
            0 ->
                bundle.getString("language")?.let { languageCode ->
                    bundle.getString("layout")?.let { layoutId ->
                        activity.addKeyboard(languageCode, layoutId, "")
                    } ?: run {
                        // Any code other than ja and zh-tw, zh included, opens the Chinese layout
                        // sheet with arg_mode_add set to true.
                        if (languageCode == "ja") {
                            // Opened in add mode; the pick comes back as request_japanese_layout.
                            FragmentFactory.newJapaneseLayoutPicker(true, null)
                                .show(activity.supportFragmentManager, "japanese_layout_picker")
                        } else if (languageCode == "zh-tw") {
                            FragmentFactory.newTraditionalChineseSchemaPicker(true, null)
                                .show(activity.supportFragmentManager, "traditional_chinese_schema_picker")
                        } else {
                            ChineseLayoutPickerBottomSheet().apply {
                                arguments = bundleOf(
                                    "arg_mode_add" to true,
                                )
                            }.show(activity.supportFragmentManager, "chinese_layout_picker")
                        }
                    }
                }

            1 -> {
                bundle.getString("layout")?.let { layout ->
                    if (layout == "kana" || layout == "romaji") {
                        val keyboards = activity.keyboards
                        // Only the first ja entry is considered. Its replacement always carries
                        // the schema "japanese", whatever the old schema was.
                        val jaIndex = keyboards.indexOfFirst { it.language == "ja" }
                        if (jaIndex >= 0) {
                            val current = keyboards[jaIndex]
                            val updated = UserKeyboard("ja", layout, "japanese")
                            // When the rebuilt entry equals the current one, nothing is saved,
                            // logged or refreshed.
                            if (current != updated) {
                                // This writes into the list returned by activity.keyboards and
                                // then saves that same list.
                                keyboards[jaIndex] = updated
                                AppPreferences.saveUserKeyboards(activity, keyboards)
                                Logger.i(
                                    "KeyboardLayoutSelection",
                                    "japaneseLayout: from=${current.layout} to=$layout reason=settings",
                                )
                                activity.keyboardAdapter.refresh()
                            }
                        } else {
                            activity.addKeyboard("ja", layout, "japanese")
                        }
                    } else {
                        Logger.e("KeyboardLayoutSelection", "updateJapaneseLayout rejected: invalid layout=$layout")
                    }
                }
            }

            2 -> {
                // This branch reads nothing from the bundle. The layout is taken from the stored
                // Chinese layout preference as it stands when the result arrives.
                val layoutId = AppPreferences.getChineseKeyboardLayout(activity)
                val keyboards = activity.keyboards
                // An empty list and a list with no zh entry lead to the same addKeyboard call with
                // an empty schema.
                if (keyboards.isEmpty()) {
                    activity.addKeyboard("zh", layoutId, "")
                } else {
                    val zhIndex = keyboards.indexOfFirst { it.language == "zh" }
                    if (zhIndex >= 0) {
                        val current = keyboards[zhIndex]
                        // An unchanged layout still refreshes the adapter, unlike the Japanese
                        // branch. Only the layout is compared, so an entry with a non-empty schema
                        // is kept as it is.
                        if (current.layout == layoutId) {
                            activity.keyboardAdapter.refresh()
                        } else {
                            keyboards[zhIndex] = UserKeyboard("zh", layoutId, "")
                            AppPreferences.saveUserKeyboards(activity, keyboards)
                            Logger.i("KeyboardLayoutSelection", "updateChineseLayout: layout=$layoutId")
                            activity.keyboardAdapter.refresh()
                        }
                    } else {
                        activity.addKeyboard("zh", layoutId, "")
                    }
                }
            }

            else -> {
                // Without a schema key nothing happens. The layout for zh-tw is always qwerty, and
                // only the schema comes from the result.
                bundle.getString("schema")?.let { schema ->
                    val keyboards = activity.keyboards
                    if (keyboards.isEmpty()) {
                        activity.addKeyboard("zh-tw", "qwerty", schema)
                    } else {
                        val tcIndex = keyboards.indexOfFirst { it.language == "zh-tw" }
                        if (tcIndex >= 0) {
                            val current = keyboards[tcIndex]
                            // Only the schema is compared. For example, an entry ("zh-tw", other,
                            // s) receiving schema s is kept with its layout unchanged and is only
                            // refreshed.
                            if (current.schema == schema) {
                                activity.keyboardAdapter.refresh()
                            } else {
                                // A new schema replaces the whole entry, which also resets its
                                // layout to qwerty before the save.
                                keyboards[tcIndex] = UserKeyboard("zh-tw", "qwerty", schema)
                                AppPreferences.saveUserKeyboards(activity, keyboards)
                                Logger.i(
                                    "KeyboardLayoutSelection",
                                    "updateTraditionalChineseSchema: schema=$schema",
                                )
                                activity.keyboardAdapter.refresh()
                            }
                        } else {
                            activity.addKeyboard("zh-tw", "qwerty", schema)
                        }
                    }
                }
            }
        }
    }
}
