package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Rect
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import app.ime.bridge.BridgeRequest
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeyActionPopup

/**
 * 扇形菜单删除手势的状态，以及删除目标气泡的显示。
 */
class DeleteGestureTracker(
    val service: InputMethodService,
    val host: BridgeRequest
) {

    val touchSlop = ViewConfiguration.get(service).scaledTouchSlop
    val handler = Handler(Looper.getMainLooper())
    val deletePopup = DeleteKeyActionPopup(service)

    var gestureActive = false
    var mode: FanMenuDeleteGesture.Mode = FanMenuDeleteGesture.Mode.WAIT
    var deletePending = false
    var downX = 0f
    var downY = 0f
    var direction: DeleteKeyActionPopup.Direction? = null
    var anchorView: View? = null
    var imeAnchor: View? = null
    val anchorRect = Rect()
    val frameRect = Rect()

    /** 重置手势状态。 */
    fun reset() {
        // Handler callbacks and the popup are left alone; call cancelPending to drop queued
        // runnables.
        gestureActive = false
        mode = FanMenuDeleteGesture.Mode.WAIT
        deletePending = false
        direction = null
        anchorView = null
        imeAnchor = null
    }

    fun cancelPending() {
        handler.removeCallbacks(cancelRunnable)
        handler.removeCallbacks(hideRunnable)
    }

    fun showDeleteTarget(direction: DeleteKeyActionPopup.Direction) {
        val currentAnchor = imeAnchor
        // A missing or detached anchor skips the bubble with a log, leaving gesture state
        // unchanged.
        if (currentAnchor == null || !currentAnchor.isAttachedToWindow) {
            Logger.d("FanMenuDeleteGesture", "fanDelete: target skipped cause=no_ime_anchor dir=${direction.name}")
            return
        }
        when (direction) {
            DeleteKeyActionPopup.Direction.UP -> {
                // chip 顶部不低于帧顶部：上方没有空间，不弹
                val topRoom = anchorRect.top - frameRect.top
                if (topRoom <= 0) {
                    Logger.w(
                        "FanMenuDeleteGesture",
                        "fanDelete: target skipped cause=no_room_above chipTop=${anchorRect.top} frameTop=${frameRect.top}"
                    )
                    return
                }
            }
            else -> {
                // chip 下方空间放不下气泡：放弃下拉删除
                val screenHeight = service.resources.displayMetrics.heightPixels
                // Room below is measured against the full screen height, not frameRect. The 56dp
                // bubble at density 3 needs 168px; the product is truncated to int.
                val bottomRoom = screenHeight - anchorRect.bottom
                if (bottomRoom < (BUBBLE_HEIGHT_DP * service.resources.displayMetrics.density).toInt()) {
                    Logger.w(
                        "FanMenuDeleteGesture",
                        "fanDelete: target skipped cause=no_room_below chipBottom=${anchorRect.bottom} screenH=$screenHeight"
                    )
                    return
                }
            }
        }
        // host.mValue must be a FunAudioInputMethodService; the cast throws otherwise.
        val localized = host.mValue as FunAudioInputMethodService
        val (iconRes, label) = when (direction) {
            DeleteKeyActionPopup.Direction.UP -> R.drawable.ic_key_delete to localized.localizedString(R.string.keyboard_key_clear_input_field)
            else -> R.drawable.ic_undo to localized.localizedString(R.string.keyboard_key_undo)
        }
        deletePopup.show(
            currentAnchor, anchorRect, direction, iconRes, label, frameRect
        )
    }

    /**
     * cancelPending also removes any queued copy of this runnable and cancelRunnable before the
     * popup hides.
     */
    val hideRunnable = Runnable {
        cancelPending()
        deletePopup.hide(true)
    }

    /**
     * deletePending is read and cleared together, so a second run posts no further hide. The hide
     * is posted, not run inline.
     */
    val cancelRunnable: Runnable = Runnable {
        val pending = deletePending
        deletePending = false
        if (pending) {
            Logger.d(TAG, "fanDelete: cancel wait")
            handler.post(hideRunnable)
        }
    }

    companion object {
        private const val TAG = "FanMenuDeleteGesture"
        // 气泡高度（dp）
        private const val BUBBLE_HEIGHT_DP = 56f
    }
}
