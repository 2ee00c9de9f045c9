package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Bitmap
import android.net.Uri
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * Runnable that performs one of several small UI actions, selected by [kind].
 * The meaning of [target] and [argument] depends on the kind.
 *
 * Build copy: kinds 0 and 1, the bubble fan menu's exit and editor-action select, kinds 3 and 4,
 * the QA panel's gallery save, kind 5, the share panel's WeChat share, and kind 8, the result
 * page's editor action resting the panel; the other kinds (the mode switch, the panel's geometry
 * log) stay in the whole file in src/pending.
 */
internal class UiActionRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val m = target as BubbleFanMenu
                // Cancels the pending exit animation before detaching so it cannot run on a
                // removed view.
                m.mainHandler.removeCallbacks(m.exitAnimRunnable)
                m.detachView(argument as String)
                m.resetVisuals()
            }

            1 -> {
                val m = target as BubbleFanMenu
                val bubble = m.bubbleView
                if (haptics.HapticState.isHapticEnabled) {
                    bubble.performHapticFeedback(3)
                }
                // Payload is always logged as 0 here.
                Logger.i("BubbleFanMenu", "fanMenu: select item=${(argument as FanMenuItem).index} payload=0 phase=${
                    when (m.phase) {
                        BubbleFanMenu.Phase.DRAG -> "drag"
                        BubbleFanMenu.Phase.TAP -> "tap"
                        BubbleFanMenu.Phase.AUTO -> "auto"
                    }
                }")
                // Dismisses after logging so the phase read above still reflects the selection.
                m.dismiss("select", false, false)
            }

            3 -> {
                val panel = target as QaSearchPanelView
                val context = panel.context
                val bmp = argument as Bitmap
                val uri = FoldableScreenUtils.saveToGallery(context, bmp)
                // The bitmap is recycled right after saving; callers must not reuse it.
                bmp.recycle()
                // Posts the result back to the main handler, where kind 4 shows the toast.
                panel.mainHandler.post(
                    UiActionRunnable(4, panel, uri),
                )
            }

            4 -> {
                val panel = target as QaSearchPanelView
                val copiedToast = argument as Uri?
                panel.expanded = false
                // A null Uri means the gallery write failed.
                if (copiedToast != null) {
                    Logger.i("QaSearchPanelView", "save: written to gallery")
                    panel.showToast(R.string.qa_saved_to_gallery)
                } else {
                    Logger.e("QaSearchPanelView", "save: gallery write returned null")
                    panel.showToast(R.string.qa_save_failed)
                }
            }

            5 -> {
                val dialog = target as SharePanelDialog
                // Clears the sharing flag first so another share can start whatever the outcome.
                dialog.sharing = false
                val uri = argument as Uri?
                val cfg = dialog.config
                if (uri == null) {
                    dialog.logShareResult("fail", "wechat")
                    ToastUtils.showResourceText(dialog.context, R.string.share_wechat_file_error, cfg.shareCardView, ToastUtils.Style.ERROR, 20)
                } else {
                    // Tries the explicit share activity first and falls back to an unspecified
                    // target; fails only if both return false.
                    val ok = FoldableScreenUtils.shareToWeChat(dialog.context, uri, "com.tencent.mm.ui.tools.ShareImgUI")
                    if (ok || FoldableScreenUtils.shareToWeChat(dialog.context, uri, null)) {
                        dialog.logShareResult("success", "wechat")
                        dialog.onShareSucceeded()
                    } else {
                        dialog.logShareResult("fail", "wechat")
                        ToastUtils.showResourceText(dialog.context, R.string.share_wechat_nav_failed, cfg.shareCardView, ToastUtils.Style.ERROR, 20)
                    }
                }
            }

            // Runs the wrapped action first, then returns the panel to IDLE.
            8 -> {
                (target as Runnable).run()
                (argument as VoiceInputPanelView).setPanelState(VoiceInputPanelView.PanelState.IDLE)
            }
        }
    }
}
