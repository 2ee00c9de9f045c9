/*
 * Handles three kinds of click, chosen by kind: 0 saves an edit in the history detail dialog, 1
 * runs a stored callback, and any other value confirms a source and target language choice in the
 * translation picker. The target's type must match the kind, because each branch casts it with as
 * and a mismatch throws ClassCastException. The save and confirm branches report to the parent
 * fragment manager as fragment results, under the keys request_edit_record and
 * request_translation_language.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SourceLanguageOption
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * 通用点击监听（保存编辑/执行回调/确认语言选择）
 */
class DialogActionListener(
    val kind: Int,
    val target: Any
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0  -> {
                val fragment = target as HistoryDetailDialogFragment
                // Reads the edit box and turns a null text into an empty string; binding must
                // still be set, or the !! throws.
                val editText = fragment.binding!!.editText.text?.toString().orEmpty()

                // 编辑被清空时拦截保存并提示
                if (editText.trim().isEmpty()) {
                    ToastUtils.showResourceText(fragment.requireContext(), R.string.history_edit_empty, fragment.getView(), ToastUtils.Style.ERROR, 20)
                    return
                }

                // 内容未变化时直接视为取消编辑，回到原状态
                if (editText == fragment.editedContent) {
                    Logger.d(fragment.logTag, "saveEdit: no changes detected, restoring view state")
                    fragment.exitEditModeAndCursor()
                    // Picks the state to return to: VIEW_UNEDITED only when the kept text equals
                    // the record's content and resultStatus is not 1; every other case gives
                    // VIEW_EDITED.
                    fragment.switchToState(if (fragment.editedContent == fragment.record.content) {
                        if (fragment.record.resultStatus != 1) HistoryDetailDialogFragment.EditState.VIEW_UNEDITED
                        else HistoryDetailDialogFragment.EditState.VIEW_EDITED
                    } else HistoryDetailDialogFragment.EditState.VIEW_EDITED)
                    // Once edit mode has been left, tapping outside may dismiss the dialog again.
                    fragment.dialog?.setCanceledOnTouchOutside(true)
                    return
                }

                Logger.d(fragment.logTag, "saveEdit: dbId=${fragment.record.dbId}, newText length=${editText.length}")
                fragment.editedContent = editText
                fragment.binding!!.textView.text = editText
                // A saved edit is also put on the clipboard as plain text labelled history_record.
                val clipboardManager = fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(ClipData.newPlainText("history_record", editText))
                ToastUtils.showResourceText(fragment.requireContext(), R.string.history_edit_saved, fragment.getView(), ToastUtils.Style.SUCCESS, 20)

                // 通过 FragmentResult 回传编辑结果
                val resultBundle = Bundle().apply {
                    putLong("db_id", fragment.record.dbId)
                    putString("new_text", editText)
                }
                // The parent fragment manager delivers db_id and new_text to any listener
                // registered for request_edit_record.
                fragment.parentFragmentManager.setFragmentResult("request_edit_record", resultBundle)

                fragment.exitEditModeAndCursor()
                fragment.switchToState(HistoryDetailDialogFragment.EditState.JUST_EDITED)
                fragment.dialog?.setCanceledOnTouchOutside(true)
            }

            // Kind 1 only forwards the click to the wrapped ActionCallback.
            1  -> {
                (target as ActionCallback).invoke()
            }

            else -> {
                val bottomSheet = target as TranslationLanguagePickerBottomSheet
                val context = bottomSheet.requireContext()
                // NONE is tracked as Original with type none, and any other option is tracked by
                // its enum name with type language; on the source side, the Chinese option is
                // tracked as cn instead of its code.
                val selectedLanguage = if (bottomSheet.translationOption == TranslationLanguageOption.NONE) "Original" else bottomSheet.translationOption.name
                val targetLanguageType = if (bottomSheet.translationOption == TranslationLanguageOption.NONE) "none" else "language"
                Stat.track("click", 110, mapOf(
                    "position" to "new_record_translate_confirm", "source_language" to
                            (if (bottomSheet.sourceOption == SourceLanguageOption.CHINESE) "cn" else bottomSheet.sourceOption.code),
                    "target_language" to selectedLanguage, "target_language_type" to targetLanguageType))
                // 保存选中的源/目标语言
                AppPreferences.getTutorialPrefs(context).edit().putString("easynote_source_language", bottomSheet.sourceOption.code).apply()
                // The two codes are stored in the tutorial preferences through two separate edits,
                // and apply writes each one asynchronously.
                AppPreferences.getTutorialPrefs(context).edit().putString("easynote_dest_language", bottomSheet.translationOption.code).apply()
                Logger.i("TranslationLanguagePicker",
                    "confirmSelection: source=${if (bottomSheet.sourceOption == SourceLanguageOption.CHINESE) "cn" else bottomSheet.sourceOption.code} target=${if (bottomSheet.translationOption == TranslationLanguageOption.NONE) "none" else bottomSheet.translationOption.name}")
                // The result carries an empty bundle, so the chosen codes exist only in the
                // preferences written above.
                bottomSheet.parentFragmentManager.setFragmentResult("request_translation_language", Bundle.EMPTY)
                bottomSheet.dismiss()
            }
        }
    }
}
