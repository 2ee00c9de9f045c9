/*
 * Runs as a timeout check for a pending task. It always clears the owner's pending failure
 * callback, then continues only if the owner is still awaiting and matches the generation token
 * and task id given at construction. In that case it logs, clears the awaiting state and task id,
 * and invokes the firstAnchor and pendingAction hooks. It also leaves recovery mode and switches
 * the panel to its retry prompt and button.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.View
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * 重试看门狗：未收到终止回调时取消重试预标记，并显示重试提示。
 */
class RetryWatchdogTask(
    private val owner: InputPanelController,
    private val expectedToken: Long,
    private val taskId: String
) : Runnable {
    override fun run() {
        owner.pendingFailureCallback = null

        // Any mismatch, such as a token of 4 against an expected 3, ends the run here, with only
        // the callback cleared.
        if (!owner.awaitingResult || owner.pendingTaskGeneration != expectedToken || owner.pendingTaskId != taskId) {
            return
        }

        Logger.e(
            TAG,
            "retry watchdog fired: taskId=$taskId no terminal callback in $RETRY_TIMEOUT_MS" +
                "ms, cause=retry_callback_timeout"
        )

        // 取消预标记，回到之前态
        owner.awaitingResult = false
        owner.pendingTaskId = null
        owner.firstAnchor?.invoke()
        owner.recoveryMode = false
        owner.pendingAction?.invoke()

        owner.toastMode = PanelToastHelper.ToastMode.RETRY

        val ctx = LocaleManager.applyLocale(owner.context)
        owner.panel.statusText.text = ctx.getString(R.string.keyboard_panel_retry_title)
        owner.panel.hintText.apply {
            this.visibility = View.VISIBLE
            text = ctx.getString(R.string.keyboard_panel_retry_tip)
        }
        owner.panel.retryButton.visibility = View.VISIBLE
    }

    companion object {
        private const val TAG = "FunAudioIME"

        /** 重试回调超时时间（毫秒） */
        private const val RETRY_TIMEOUT_MS = 60000L
    }
}
