/*
 * Runs on the controller's handler to decide what happens to a posted result. It first rechecks
 * the task id and generation. It then checks that the editor is still shown and connected, that
 * the host package and account are unchanged, and that the delivery guard allows it. Any failure
 * resets and hides the panel. Otherwise waiting ends: a null text shows the retry state, an empty
 * text shows an info toast, and non-empty text goes to pendingCallback.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.View
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SessionTracker
import com.velriria.funaudio.cosyvoice.tools.Logger

class HistoryResultDelivery(
    val controller: InputPanelController,
    val taskId: String,
    val generation: Long,
    val resultText: String?,
    val errorCode: Int
) : Runnable {

    override fun run() {
        val controller = this.controller

        // 1. 防御性页面切换校验：只有任务 ID 和代际数完全匹配才继续
        if (!controller.awaitingResult || controller.pendingTaskId != this.taskId) return
        // If pendingTaskGeneration changed after this runnable was posted, the result is stale and
        // nothing happens, even when the task id is the same.
        if (generation != controller.pendingTaskGeneration) return

        // 2. 校验输入视图、输入连接、宿主包名、账号与投递许可
        val currentUid = SessionTracker.currentUid()
        val primarySession = controller.primaryTaskObserver
        // The snapshot supplier is preferred, and the IME service is looked up only when it yields
        // null, so shown, connected and package all come from one source.
        val editorSnapshot = primarySession?.invoke() as EditorSnapshot?
        val ime = if (editorSnapshot == null) controller.findInputMethodService() else null
        
        val inputViewShown = editorSnapshot?.shown ?: ime?.isInputViewShown == true
        val inputViewAlive = editorSnapshot?.connected ?: (ime?.currentInputConnection != null)
        val currentPackage = editorSnapshot?.packageName ?: ime?.currentInputEditorInfo?.packageName
        
        // With a snapshot, a missing IME service does not block delivery.
        val canDeliver = if (editorSnapshot != null) {
            inputViewShown && inputViewAlive
        } else {
            ime != null && inputViewShown && inputViewAlive
        }
        val deliverGuard = controller.secondaryTaskObserver
        // Delivery is refused only when a guard is set and returns false; with no guard it is
        // allowed.
        val lockscreenActive = deliverGuard != null && !(deliverGuard.invoke() as Boolean)
        // An empty pendingTaskOwner skips the host check; for example, owner "x" with a null
        // current package counts as changed.
        val hostChanged = controller.pendingTaskOwner.isNotEmpty() && currentPackage != controller.pendingTaskOwner

        if (!canDeliver || hostChanged || currentUid != controller.pendingTaskAccount || lockscreenActive) {
            // The first matching case names the reason, so only one cause is logged; a refusal
            // from the guard alone ends up as "deliver_denied".
            val reason = when {
                ime == null && editorSnapshot == null -> "ime_null"
                !inputViewShown -> "view_hidden"
                !inputViewAlive -> "no_connection"
                hostChanged -> "host_changed(retry='${controller.pendingTaskOwner}' now=$currentPackage)"
                controller.pendingTaskAccount != currentUid -> "account_changed"
                else -> "deliver_denied"
            }
            Logger.w("FunAudioIME", "onHistoryDataResult dropped: taskId=${this.taskId} " +
                    "reason=$reason shown=$inputViewShown conn=$inputViewAlive deliver=${!lockscreenActive}")
            // 丢弃结果，不提交文本
            controller.reset()
            controller.hidePanel()
            controller.pendingAction?.invoke()
            return
        }

        // 3. 移除待执行的重试任务并结束等待
        controller.pendingFailureCallback?.let { controller.handler.removeCallbacks(it) }
        controller.pendingFailureCallback = null
        controller.awaitingResult = false

        // 4. 动态获取当前语言的多语言字符串
        val appCtx = LocaleManager.applyLocale(controller.context)

        // Null means the task failed and the panel stays open in retry mode. Unlike the other
        // outcomes, this path does not call reset.
        if (this.resultText == null) {
            Logger.w("FunAudioIME", "onHistoryDataResult: retry failed, taskId=${this.taskId} " +
                    "errorCode=${this.errorCode}")
            // 失败：更新 UI 文字为重试提示
            controller.primaryTaskHandler?.call()
            controller.isPollingActive = false

            controller.pendingAction?.invoke()

            controller.toastMode = PanelToastHelper.ToastMode.RETRY
            val panel = controller.panel
            panel.statusText.setText(appCtx.getString(R.string.ui_auth_timeout_title))
            panel.hintText.setVisibility(View.VISIBLE)
            panel.hintText.setText(appCtx.getString(R.string.app_011))
            panel.retryButton.setVisibility(View.VISIBLE)
            return
        }

        // An empty string counts as a completed task with nothing to insert, in contrast to null,
        // which means failure.
        if (this.resultText.isEmpty()) {
            Logger.w("FunAudioIME", "onHistoryDataResult: completed with empty result, taskId=${this.taskId}")
            controller.secondaryTaskHandler?.call()
            controller.reset()
            controller.showInfoToast(appCtx.getString(R.string.ui_upload_file_status_04))
            return
        }

        // 5. 重试成功，交付结果文本
        Logger.d("FunAudioIME", "onHistoryDataResult: retry success, taskId=${this.taskId}")
        // The panel is hidden before the text is handed to pendingCallback, and reset runs only
        // after the secondary handler.
        controller.hidePanel()
        controller.pendingCallback?.invoke(this.resultText)
        controller.secondaryTaskHandler?.call()
        controller.reset()

        Logger.i("FunAudioIME", "onHistoryDataResult: retry committed, taskId=${this.taskId} " +
                "textLen=${this.resultText.length}")
    }
}
