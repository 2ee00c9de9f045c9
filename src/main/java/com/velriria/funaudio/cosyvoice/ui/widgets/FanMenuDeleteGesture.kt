/*
 * Tracks one delete gesture: a hold that repeats deletes, and a pull up or down that shows a
 * target bubble. longPressRunnable is posted on handler. pendingRunnable reposts itself on the
 * anchor view every 50 ms while mode is LONG_PRESS and the popup is not highlighted, and
 * stopRepeat removes both. startPan shows a clear-input bubble above the chip or an undo bubble
 * below it, but only when there is room. cancelRunnable posts hideRunnable only when deletePending
 * was set, and hideRunnable drops queued cancel and hide runs before the popup goes.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Rect
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.KeyPressTask
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeyActionPopup
import fanmenu.FanMenuActions

/**
 * 扇形菜单删除手势的状态，以及删除目标气泡的显示。
 */
internal class FanMenuDeleteGesture(
    val service: InputMethodService,
    val actions: FanMenuActions
) {

    val touchSlop = ViewConfiguration.get(service).scaledTouchSlop
    /**
     * Bound to the main looper, so the runnables posted here run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val popup = DeleteKeyActionPopup(service)

    var active = false
    var mode: Mode = Mode.WAIT
    var deletePending = false
    var downRawX = 0f
    var downRawY = 0f
    var direction: DeleteKeyActionPopup.Direction? = null
    var anchorView: View? = null
    var decorView: View? = null
    /**
     * Both rects are filled outside this class; startPan compares them to decide whether there is
     * room and passes both to the popup.
     */
    val chipRect = Rect()
    val frameRect = Rect()

    /** The direction a pull down after the long press locked, null until then. */
    var lockedDirection: DeleteKeyActionPopup.Direction? = null
    var hapticFired = false
    var invokedLongPress = false

    /** Whether the long press's repeat has deleted anything yet. */
    var hasDeleted = false

    /** The chip's view, which runs the repeat. */
    val view: View
        get() = anchorView!!

    /** The hold on the delete chip: the first delete, then the repeat. */
    val longPressRunnable = DeferredAction(2, this)

    /** Deletes once each 50 ms while the long press holds and the finger is not over the capsule. */
    val pendingRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!active || mode != Mode.LONG_PRESS || popup.highlighted) return
            val ime = service as FunAudioInputMethodService
            // Each tick runs one key press task through the service's callback holder; service
            // must be a FunAudioInputMethodService or the cast throws.
            ime.callbackHolder.runOnMainThread(KeyPressTask(ime.callbackHolder, 1))
            hasDeleted = true
            // The runnable reposts itself, so a hold of 500 ms in LONG_PRESS gives about ten ticks
            // until stopRepeat or the guard ends it.
            view.postDelayed(this, 50)
        }
    }

    fun stopRepeat() {
        // Each runnable has to be removed from the queue it was posted on: the handler for one,
        // the anchor view for the other.
        handler.removeCallbacks(longPressRunnable)
        anchorView?.removeCallbacks(pendingRunnable)
    }

    /** 重置手势状态。 */
    fun reset() {
        // Handler callbacks and the popup are left alone; call clear to drop queued runnables.
        active = false
        // lockedDirection, hapticFired, the down coordinates and both rects are left as they are.
        mode = Mode.WAIT
        deletePending = false
        direction = null
        anchorView = null
        decorView = null
        invokedLongPress = false
        hasDeleted = false
    }

    fun clear() {
        handler.removeCallbacks(cancelRunnable)
        handler.removeCallbacks(hideRunnable)
    }

    fun startPan(direction: DeleteKeyActionPopup.Direction) {
        // The bubble is anchored on decorView, not on the chip's anchorView.
        val currentAnchor = decorView
        // A missing or detached anchor skips the bubble with a log, leaving gesture state
        // unchanged.
        if (currentAnchor == null || !currentAnchor.isAttachedToWindow) {
            Logger.d("FanMenuDeleteGesture", "fanDelete: target skipped cause=no_ime_anchor dir=${direction.name}")
            return
        }
        when (direction) {
            DeleteKeyActionPopup.Direction.UP -> {
                // chip 顶部不低于帧顶部：上方没有空间，不弹
                val topRoom = chipRect.top - frameRect.top
                if (topRoom <= 0) {
                    Logger.w(
                        "FanMenuDeleteGesture",
                        "fanDelete: target skipped cause=no_room_above chipTop=${chipRect.top} frameTop=${frameRect.top}"
                    )
                    return
                }
            }
            else -> {
                // chip 下方空间放不下气泡：放弃下拉删除
                val screenHeight = service.resources.displayMetrics.heightPixels
                // Room below is measured against the full screen height, not frameRect. The 56dp
                // bubble at density 3 needs 168px; the product is truncated to int.
                val bottomRoom = screenHeight - chipRect.bottom
                if (bottomRoom < (BUBBLE_HEIGHT_DP * service.resources.displayMetrics.density).toInt()) {
                    Logger.w(
                        "FanMenuDeleteGesture",
                        "fanDelete: target skipped cause=no_room_below chipBottom=${chipRect.bottom} screenH=$screenHeight"
                    )
                    return
                }
            }
        }
        // host.mValue must be a FunAudioInputMethodService; the cast throws otherwise.
        val localized = actions.service as FunAudioInputMethodService
        // An upward pull offers clearing the input field; any other direction offers undo.
        val (iconRes, label) = when (direction) {
            DeleteKeyActionPopup.Direction.UP -> R.drawable.ic_key_delete to localized.getString(R.string.keyboard_key_clear_input_field)
            else -> R.drawable.ic_undo to localized.getString(R.string.keyboard_key_undo)
        }
        popup.show(
            currentAnchor, chipRect, direction, iconRes, label, frameRect
        )
    }

    /**
     * cancelPending also removes any queued copy of this runnable and cancelRunnable before the
     * popup hides.
     */
    val hideRunnable = Runnable {
        clear()
        popup.dismissPopup()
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

    /**
     * Delete gesture modes; the name alone fixes what each constant selects.
     */
    enum class Mode {
        WAIT,
        LONG_PRESS,
        PAN_UP,
        PAN_DOWN,
        PAN_NOOP,
    }
}
