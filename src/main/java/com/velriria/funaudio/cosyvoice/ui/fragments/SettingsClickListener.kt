/*
 * Routes the setting rows' clicks through this one listener class, with the integer action
 * choosing the behaviour. Codes 0 and 1 flip a stored flag and redraw that row. Codes 2 and 8–10
 * hand off to SettingsFragment methods, and code 3 opens a warning confirm dialog. Codes 4–6 show
 * bottom sheets, code 7 starts the keyboard layout screen, and any other code opens the invite
 * screen.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.HotwordManager
import com.velriria.funaudio.cosyvoice.R

/**
 * 设置页各条目点击的统一分发目标,[action] 决定执行哪一项。
 */
class SettingsClickListener(
    val fragment: SettingsFragment,
    val action: Int,
) : android.view.View.OnClickListener {

    override fun onClick(v: android.view.View?) {
        when (action) {
            0 -> {
                // The stored flag is read, inverted and written, and then the row is redrawn so it
                // shows the new value.
                HotwordManager.setAutoHotwordUserEnabled(!HotwordManager.isAutoHotwordUserEnabled())
                fragment.refreshAutoHotwordItem()
            }
            1 -> {
                HistoryManager.setHistoryRoundMergeUserEnabled(!HistoryManager.isHistoryRoundMergeUserEnabled())
                fragment.refreshHistoryRoundMergeItem()
            }
            2 -> {
                fragment.toggleEnterKeySend()
            }
            3 -> {
                // The listener is registered before the dialog is shown and under the same key the
                // dialog uses. Both use the parent fragment manager, so the confirm or cancel
                // reaches SettingsDialogResultListener with code 0. It is bound to the view
                // lifecycle, and registering again for the same key replaces the earlier listener.
                fragment.parentFragmentManager.setFragmentResultListener(
                    "request_clear_user_dict", fragment.viewLifecycleOwner,
                    SettingsDialogResultListener(
                        fragment,
                        0
                    )
                )
                // The "warning" style gives the confirm button the warning background and text
                // colour.
                FragmentFactory.newConfirmDialog(
                    title = fragment.getString(R.string.confirm_clear_user_dict_title),
                    message = fragment.getString(R.string.confirm_clear_user_dict_message),
                    confirmText = fragment.getString(R.string.confirm_clear_user_dict_cta),
                    cancelText = fragment.getString(R.string.dialog_btn_cancel),
                    requestKey = "request_clear_user_dict",
                    style = "warning",
                ).show(fragment.parentFragmentManager, "confirm_clear_user_dict")
            }
            4 -> {
                // Sheets are added to the child fragment manager, unlike the confirm dialog, so
                // they belong to this fragment.
                LanguageSelectionSheetFragment().show(fragment.childFragmentManager, "language_sheet")
            }
            5 -> {
                TranslationLanguageSheetFragment().show(fragment.childFragmentManager, "translation_lang_sheet")
            }
            6 -> {
                PunctuationSettingSheetFragment().show(fragment.childFragmentManager, "punctuation_sheet")
            }
            7 -> {
                fragment.startActivity(
                    android.content.Intent(
                        fragment.requireContext(),
                        com.velriria.funaudio.cosyvoice.ui.activities.KeyboardLayoutAndSelectionActivity::class.java
                    )
                )
            }
            8 -> {
                fragment.showClipboardToggleConfirm()
            }
            9 -> {
                fragment.toggleClipboardTopbarEntry()
            }
            10 -> {
                fragment.toggleAutoSpace()

            }
            else -> {
                // Every action code not matched above ends here, including negative codes and
                // codes above 10.
                fragment.startActivity(
                    android.content.Intent(
                        fragment.requireContext(),
                        com.velriria.funaudio.cosyvoice.ui.InviteEquityActivity::class.java
                    )
                )
            }
        }
    }

}
