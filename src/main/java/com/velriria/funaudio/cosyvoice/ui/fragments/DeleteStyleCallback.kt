/*
 * Handles the result of deleting a custom dictation style for the hot words fragment. A non-zero
 * rc is a failure: -10 leads to a login request, and any other value shows an error toast. On
 * success it removes the style locally and resubmits the custom style list. If the deleted style
 * was selected, it falls back to the standard style, then records a stat and shows a success
 * toast.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.DictationStyleItem
import com.velriria.funaudio.cosyvoice.DictationStyleManager
import com.velriria.funaudio.cosyvoice.LoginCoordinator
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * 删除自定义风格的结果回调.
 */
class DeleteStyleCallback(
    private val fragment: HotWordsFragment,
    private val style: DictationStyleItem,
) : VoiceInputManager.DictationStyleCallback {
    override fun onResult(rc: Int, message: String?) {
        // This is reset before the binding check, so it happens even when the view is already
        // gone.
        fragment.hintDismissed = false
        // A null binding means the fragment has no view, and the rest of the result handling is
        // skipped.
        if (fragment.binding == null) return
        if (rc != 0) {
            Logger.e(
                "HotWordsFragment",
                "deleteCustomStyle failed rc=$rc styleId=${style.styleId}",
            )
            if (rc == -10) {
                LoginCoordinator.requestLogin(fragment.requireContext().applicationContext)
            } else {
                ToastUtils.showResourceText(
                    fragment.requireContext(),
                    R.string.style_delete_failed,
                    style = ToastUtils.Style.ERROR,
                )
            }
            return
        }

        // This is read before removeStyle, so it reflects the selection at the time of deletion.
        val wasSelected = fragment.getSelectedStyleKey() == style.styleId
        DictationStyleManager.removeStyle(style.styleId)
        fragment.customStyleAdapter?.submitList(DictationStyleManager.styles)
        if (wasSelected) {
            DictationStyleManager.clearSelectionFallbackToStandard(fragment.requireContext())
        }
        Stat.track(
            "click",
            110,
            mapOf(
                "position" to "skill_style_delete",
                "style_id" to style.styleId,
                "was_selected" to wasSelected.toString(),
            ),
            Stat.Priority.LOW,
        )
        ToastUtils.showResourceText(
            fragment.requireContext(),
            R.string.style_delete_success,
            style = ToastUtils.Style.SUCCESS,
        )
    }
}
