/*
 * Click actions for the entries of a custom style's popup menu. Kind 0 opens
 * SkillStyleEditorActivity for the style, passing its id, name and description as extras. Any
 * other kind registers a fragment result listener and then shows a confirmation dialog that uses
 * the same request key.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Intent
import com.velriria.funaudio.cosyvoice.DictationStyleItem
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.activities.SkillStyleEditorActivity

/**
 * 编辑 / 删除选项的 click lambda.
 */
class StyleMenuOptionAction(
    private val fragment: HotWordsFragment,
    private val style: DictationStyleItem,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {

            /* ─── 分支 0: PopupMenuItem onClick (编辑) ─── */
            0 -> {
                val styleId = style.styleId
                val styleName = style.name
                val styleDesc = style.description
                fragment.startActivity(
                    Intent(fragment.requireContext(), SkillStyleEditorActivity::class.java).apply {
                        putExtra("extra_style_id", styleId)
                        putExtra("extra_name", styleName)
                        putExtra("extra_desc", styleDesc)
                    }
                )
                return Unit
            }

            /* ─── 分支 1: PopupMenuItem onClick (删除) ─── */
            else -> {
                // The listener is registered before the dialog under the key the dialog is given.
                // It is bound to the view lifecycle and replaces any earlier listener for this
                // key, such as one from a previous delete attempt.
                fragment.parentFragmentManager.setFragmentResultListener(
                    "request_delete_skill_style",
                    fragment.viewLifecycleOwner,
                    FragmentResultHandler(2, fragment, style)
                )
                // Uses the same parent fragment manager and request key as the listener above.
                FragmentFactory.newConfirmDialog(
                    fragment.getString(R.string.style_delete_confirm_title),
                    fragment.getString(R.string.style_delete_confirm_message),
                    fragment.getString(R.string.style_delete_confirm_button),
                    fragment.getString(R.string.style_delete_cancel_button),
                    "request_delete_skill_style",
                    "warning"
                ).show(
                    fragment.parentFragmentManager,
                    "confirm_delete_skill_style"
                )
                return Unit
            }
        }
    }
}
