/*
 * Runs one deferred UI job chosen by kind against a single target: dismissing a panel toast,
 * refreshing a downscaled snapshot strip, turning a held delete key into a long press, hiding a
 * toast, setting a localized label, or painting a gradient on a share card title. Everything is
 * read from the target when run executes, not when the task is created, so checks such as the WAIT
 * mode or measured sizes decide whether anything happens. The bitmap and gradient branches return
 * early and change nothing when a size is zero or the text is null.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.View
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.KeyPressTask
import com.velriria.funaudio.cosyvoice.LanguageCodes
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeyActionPopup

        /**
         * Runnable that picks its work from kind; target must be the type that branch casts to, or
         * run throws ClassCastException.
         */
        internal class DeferredAction(
    val kind: Int,
    val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as InputPanelController).let {
                it.dismiss()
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
                // The height follows this view's h rather than the snapshot's, because only the
                // bottom h rows are copied; h 300 gives 30.
                val bh = maxOf(1, h / 10)

                // The cached bitmap is reused only when it matches the size exactly and is not
                // recycled; any other case allocates a new one.
                val bmp = it.cachedBitmap?.takeIf { b -> b.width == bw && b.height == bh && !b.isRecycled }
                    ?: Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888).also { b -> it.cachedBitmap = b }

                // Scaling by 0.1 lets the snapshot draw at full size into the tenth-size bitmap.
                // For example, a 2400-tall snapshot under a 300-tall view is shifted up by 2100.
                val c = Canvas(bmp)
                c.save()
                c.scale(0.1f, 0.1f)
                // Shifts up by the height difference, so only the bottom h pixels of the source
                // land in the bitmap.
                c.translate(0f, -(snapshot.height - h).toFloat())
                snapshot.draw(c)
                c.restore()

                // A redraw is requested only after the bitmap has been refreshed.
                it.invalidate()
            }
            2 -> (target as DeleteGestureTracker).let {
                // Acts only while still waiting; if the finger already lifted or the mode changed,
                // the delayed long press does nothing.
                if (it.mode == FanMenuDeleteGesture.Mode.WAIT) {
                    it.mode = FanMenuDeleteGesture.Mode.LONG_PRESS
                    // invokedLongPress records that the long press fired, separately from the
                    // mode.
                    it.invokedLongPress = true
                    val ime = it.service.inputService as FunAudioInputMethodService
                    ime.invalidateVoiceReplacement("delete")
                    ime.logAction("perform_delete")
                    // The first delete is posted to the main thread before the repeat loop is
                    // scheduled.
                    ime.callbackHolder.runOnMainThread(KeyPressTask(ime.callbackHolder, 1))
                    // Starts the 50ms repeat-delete loop after the first delete has fired.
                    it.view.postDelayed(it.pendingRunnable, 50)

                    // 长按触发时：文本框有字符则直接切换到向上方向
                    if (ime.hasTextAroundCursor()) {
                        it.direction = DeleteKeyActionPopup.Direction.UP
                        it.onDirection(it.direction)
                    }
                }
            }
            3 -> (target as PostTarget).let {  }
            4 -> (target as FunctionPanelView).let {
                // Only the input-language page needs these tables; other pages do nothing here.
                if (it.inputState == FunctionPanelView.Level2Page.INPUT_LANGUAGE) {
                    // Loads the preference and language tables
                    AppPreferences
                    // Accessed for side effects only: it forces the preference and language tables
                    // to load before the page shows.
                    LanguageCodes.all
                }
            }
            5 -> (target as QaSearchPanelView).let {
                // Hides the panel's toast view directly, without touching the panel state.
                it.toastView.visibility = View.GONE
            }
            6 -> (target as AnimatedImageLayout).let {
                it.label.let { target ->
                    if (target != null) {
                        // The string is resolved through the context returned by
                        // LocaleManager.applyLocale; a null label is left alone.
                        target.text = LocaleManager.applyLocale(it.context).getString(R.string.guide_swipe_label)
                    }
                }
            }
            7 -> (target as WeeklyFunCard).let {
                val tv = it.titleView
                // With null text or text measuring zero width there is no span for the gradient,
                // so the paint is left unchanged.
                val text = tv.text?.toString() ?: return@let
                val textWidth = tv.paint.measureText(text)
                if (textWidth <= 0f) return@let
                // A horizontal gradient spanning exactly the measured text width; CLAMP holds the
                // end colors beyond it.
                tv.paint.shader = LinearGradient(
                    0f, 0f, textWidth, 0f,
                    intArrayOf(
                        ContextCompat.getColor(it.context, R.color.share_gradient_start),
                        ContextCompat.getColor(it.context, R.color.share_gradient_end)
                    ),
                    null,
            Shader.TileMode.CLAMP
        )
                tv.invalidate()
            }
            else -> (target as WeeklyShareCardView).let {
                // Same steps as kind 7, but the gradient runs diagonally and uses the bubble
                // colors.
                val text = it.titleView.text?.toString() ?: return@let
                val textWidth = it.titleView.paint.measureText(text)
                if (textWidth <= 0f) return@let
                // Before layout the height is 0, so the text size stands in as the vertical end of
                // the diagonal gradient.
                val h = if (it.titleView.height > 0) it.titleView.height.toFloat() else it.titleView.paint.textSize
                // For example, text 200 wide in a view of height 0 with text size 48 gives a
                // gradient from (0,0) to (200,48).
                it.titleView.paint.shader = LinearGradient(
                    0f, 0f, textWidth, h,
                    intArrayOf(
                        ContextCompat.getColor(it.context, R.color.share_bubble_gradient_start),
                        ContextCompat.getColor(it.context, R.color.share_bubble_gradient_end)
                    ),
                    null,
            Shader.TileMode.CLAMP
        )
                it.titleView.invalidate()
            }
        }
    }
}
