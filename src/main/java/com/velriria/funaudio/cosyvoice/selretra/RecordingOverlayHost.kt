/*
 * Keeps the screen on while recording is connecting or in progress, by setting FLAG_KEEP_SCREEN_ON
 * on the windows of attached activities. Each attached activity gets one ScreenOnController, kept
 * in overlays, which holds only weak references so it never keeps an activity or window alive.
 * attachToActivity applies the current recording state at once. refreshTask re-applies the state
 * to every controller on the main thread. scheduleRefresh queues refreshTask only while
 * refreshScheduled is true.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

/**
 * RecordingOverlayHost
 *
 * 把录音期间的屏幕常亮绑定到已挂载 Activity 的 Window 上。
 *
 * - 录音是全局态(SelreTraHolder.state())，常亮是窗口级态，
 *   跟随挂载的 window 切换。
 */
object RecordingOverlayHost {

    class ScreenOnController(activity: Activity) {
        val activityRef: WeakReference<Activity> = WeakReference(activity)
        private val windowRef = AtomicReference<WeakReference<Window>?>(null)

        fun attachWindow(window: Window?) {
            windowRef.set(window?.let { WeakReference(it) })
        }

        fun setKeepScreenOn(keep: Boolean) {
            // Prefers the activity's current window and falls back to the one given to
            // attachWindow; if both are gone, nothing happens.
            val window = activityRef.get()?.window ?: windowRef.get()?.get() ?: return
            val apply = Runnable {
                if (keep) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            // Window flags are changed on the main thread only, so calls from other threads are
            // posted to mainHandler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                apply.run()
            } else {
                mainHandler.post(apply)
            }
        }
    }

    val mainHandler = Handler(Looper.getMainLooper())
    val overlays = ArrayList<ScreenOnController>()
    var refreshScheduled = false
    val refreshTask = Runnable {
        val state = SelreTraHolder.state()
        // Only CONNECTING and RECORDING keep the screen on; PAUSED, STOPPING and every other state
        // clear the flag.
        val keep = state == SelreTraService.RecordingState.CONNECTING ||
            state == SelreTraService.RecordingState.RECORDING
        overlays.forEach { it.setKeepScreenOn(keep) }
    }
    val stateListener: (SelreTraService.RecordingState) -> Unit = { _ ->
        scheduleRefresh()
    }

    /** 挂上 Activity 的 window，并按当前录音状态设置常亮。 */
    fun attachToActivity(activity: Activity) {
        // Prunes controllers whose activity has been collected before the lookup, so repeated
        // attaches do not grow the list.
        overlays.removeAll { it.activityRef.get() == null }
        // Matches by identity, so attaching the same activity again reuses its controller.
        val controller = overlays.firstOrNull { it.activityRef.get() === activity }
            ?: ScreenOnController(activity).also { overlays.add(it) }
        controller.attachWindow(activity.window)
        val service = SelreTraHolder.current()
        val state = SelreTraHolder.state()
        controller.setKeepScreenOn(
            state == SelreTraService.RecordingState.CONNECTING ||
                state == SelreTraService.RecordingState.RECORDING
        )
    }

    fun scheduleRefresh() {
        if (!refreshScheduled) return
        // Removing before posting merges several pending refreshes into one run.
        mainHandler.removeCallbacks(refreshTask)
        mainHandler.post(refreshTask)
    }
}
