package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.KeyPressTask
import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeyActionPopup

        /**
         * Runnable that picks its work from kind; target must be the type that branch casts to, or
         * run throws ClassCastException.
         * (Build copy: only kind 0, the voice panel's toast hide, kind 1, the bottom fade's
         * redraw, and kind 2, the fan menu's delete hold; the other kinds stay in the full file in src/pending.)
         */
        internal class DeferredAction(
    val kind: Int,
    val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as InputPanelController).let {
                it.hidePanel()
                // Reset after dismissing, so a later action click does not act on the mode of a
                // toast that is already gone.
                it.toastMode = PanelToastHelper.ToastMode.NONE
            }
            1 -> (target as BlurredBottomFadeView).let {
                // Cleared first, so a new invalidate request can be posted even when this run
                // returns early.
                it.invalidatePending = false
                val snapshot = it.overlayView ?: return@let
                val w = it.width
                val h = it.height
                // Skipped while either view is unmeasured; a zero-sized bitmap cannot be created.
                if (w <= 0 || h <= 0 || snapshot.width <= 0 || snapshot.height <= 0) return@let

                // One-tenth resolution, at least 1px: for example a 1080x300 source gives 108x30.
                val bw = maxOf(1, snapshot.width / 10)
                val bh = maxOf(1, h / 10)

                // The cached bitmap is reused only when it matches the size exactly and is not
                // recycled; any other case allocates a new one.
                val bmp = it.cachedBitmap?.takeIf { b -> b.width == bw && b.height == bh && !b.isRecycled }
                    ?: Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888).also { b -> it.cachedBitmap = b }

                val c = Canvas(bmp)
                c.save()
                c.scale(0.1f, 0.1f)
                // Shifts up by the height difference, so only the bottom h pixels of the source
                // land in the bitmap.
                c.translate(0f, -(snapshot.height - h).toFloat())
                snapshot.draw(c)
                c.restore()

                it.invalidate()
            }
            2 -> (target as FanMenuDeleteGesture).let {
                // Acts only while still waiting; if the finger already lifted or the mode changed,
                // the delayed long press does nothing.
                if (it.mode == FanMenuDeleteGesture.Mode.WAIT) {
                    it.mode = FanMenuDeleteGesture.Mode.LONG_PRESS
                    it.invokedLongPress = true
                    val ime = it.service as FunAudioInputMethodService
                    ime.invalidateVoiceReplacement("delete")
                    ime.recordAction("perform_delete")
                    ime.callbackHolder.runOnMainThread(KeyPressTask(ime.callbackHolder, 1))
                    // Starts the 50ms repeat-delete loop after the first delete has fired.
                    it.view.postDelayed(it.pendingRunnable, 50)

                    // 长按触发时：文本框有字符则直接切换到向上方向
                    if (ime.hasTextAroundCursor()) {
                        it.direction = DeleteKeyActionPopup.Direction.UP
                        it.startPan(DeleteKeyActionPopup.Direction.UP)
                    }
                }
            }
        }
    }
}
