package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Bitmap
import android.net.Uri
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Runnable that performs one of several small UI actions, selected by [kind].
 * The meaning of [target] and [argument] depends on the kind.
 *
 * Build copy: kinds 3 and 4, the QA panel's gallery save, and kind 8, the result page's editor
 * action resting the panel; the other kinds (the bubble fan menu, sharing, the mode switch, the
 * panel's geometry log) stay in the whole file in src/pending.
 */
internal class UiActionRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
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

            // Runs the wrapped action first, then returns the panel to IDLE.
            8 -> {
                (target as Runnable).run()
                (argument as VoiceInputPanelView).setPanelState(VoiceInputPanelView.PanelState.IDLE)
            }
        }
    }
}
