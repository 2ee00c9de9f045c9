package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.core.os.bundleOf

object FragmentFactory {
    /**
     * The argument keys must match what ConfirmDialogFragment reads, and the close button and
     * outside or back dismissal are on by default.
     */
    fun newConfirmDialog(
        title: String?,
        message: String?,
        confirmText: String?,
        cancelText: String?,
        requestKey: String,
        style: String? = "normal",
        showClose: Boolean = true,
        dismissOnOutsideOrBack: Boolean = true,
        isConfirmEnabled: Boolean = true
    ): ConfirmDialogFragment {
        val frag = ConfirmDialogFragment()
        frag.setArguments(
            bundleOf(
                "arg_title" to title,
                "arg_message" to message,
                "arg_confirm_text" to confirmText,
                "arg_cancel_text" to cancelText,
                "arg_request_key" to requestKey,
                "arg_style" to style,
                "arg_show_close" to showClose,
                "arg_dismiss_on_back_or_outside" to dismissOnOutsideOrBack,
                "arg_confirm_enabled" to isConfirmEnabled
            )
        )
        return frag
    }

    fun newJapaneseLayoutPicker(
        modeAdd: Boolean = false,
        current: String? = "kana"
    ): JapaneseLayoutPickerBottomSheet {
        val sheet = JapaneseLayoutPickerBottomSheet()
        sheet.setArguments(
            bundleOf(
                "arg_mode_add" to modeAdd,
                "layout" to current
            )
        )
        return sheet
    }

    fun newTraditionalChineseSchemaPicker(
        modeAdd: Boolean = false,
        current: String? = "cangjie"
    ): TraditionalChineseSchemaPickerBottomSheet {
        val sheet = TraditionalChineseSchemaPickerBottomSheet()
        sheet.setArguments(
            bundleOf(
                "arg_mode_add" to modeAdd,
                "arg_selected_schema" to current
            )
        )
        return sheet
    }
}
