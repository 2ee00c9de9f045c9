/*
 * Drives the voice panel's message card and the bookkeeping for a pending voice task, all on the
 * main-thread handler. The card has two modes. showInfoToast shows a plain message and auto-hides
 * it after 3 s through hideRunnable. showAction and showFailure show a message with an action
 * button and stay up until the action is taken. scheduleBindRetry records which task, host package
 * and account a result is awaited for, and arms a 60 s RetryWatchdogTask. reset disarms that
 * watchdog and bumps pendingTaskGeneration, so the generation an earlier watchdog carries no
 * longer matches the current one.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.content.ContextWrapper
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.View
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SessionTracker
import com.velriria.funaudio.cosyvoice.TaskHandler
import com.velriria.funaudio.cosyvoice.TaskObserver
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.databinding.VoicePanelBinding

class InputPanelController(
    val context: Context,
    val panel: VoicePanelBinding,
) {
    var fallbackStatusSupplier: ActionCallback? = null
    var taskIdSupplier: ActionCallback? = null
    var animationCallback: ActionCallback? = null
    var pendingTextCallback: VoiceInputPanelAction? = null
    var lastMessage: String? = null
    var pendingText: String? = null
    var awaitingResult: Boolean = false
    /**
     * This counter grows on every bind and every reset. Each watchdog is built with the value
     * current at its bind.
     */
    var pendingTaskGeneration: Long = 0
    var pendingTaskId: String? = null
    var primaryTaskHandler: TaskHandler? = null
    var secondaryTaskHandler: TaskHandler? = null
    var primaryTaskObserver: TaskObserver? = null
    var secondaryTaskObserver: TaskObserver? = null
    var recoveryMode: Boolean = false
    var pendingFailureCallback: RetryWatchdogTask? = null
    var panelState: Int = 0
    var active: Boolean = false
    var stateListener: ActionCallback? = null
    var textCallback: ActionCallback? = null
    var pendingResultCallback: VoiceInputPanelAction? = null
    var pendingTimeoutCallback: VoiceInputPanelAction? = null
    var dismissCallback: VoiceInputPanelAction? = null
    var statusSupplier: ActionCallback? = null
    var toastMode: PanelToastHelper.ToastMode = PanelToastHelper.ToastMode.NONE
    var pendingTaskOwner: String = ""
    var pendingTaskAccount: String = ""
    val handler = Handler(Looper.getMainLooper())
    /**
     * This is the delayed task that showInfoToast posts; cancelHide removes it.
     */
    internal val hideRunnable = DeferredAction(0, this)

    /** The task the failure toast offers to retry, the gate a retry asks first, and what runs with it. */
    var lastFailedTaskId: String? = null
    var isRetrying: ActionCallback? = null
    var hideAction: ActionCallback? = null
    var firstAnchor: ActionCallback? = null
    var pendingAction: ActionCallback? = null
    var isPollingActive: Boolean = false

    /** Takes a retried task's text into the editor. */
    var pendingCallback: ((String) -> Unit)? = null

    /** The offline task the card offers to transcribe, and what runs with that, or instead of hiding the keyboard. */
    var pendingOfflineTaskId: String? = null
    var transcribeAction: ActionCallback? = null
    var dismissAction: ActionCallback? = null

    /** A failed task: the card shows why, and its action retries the task (lastFailedTaskId). */
    fun showFailure(message: String?) {
        // The card shows the failure message with the voice_retry label in RETRY mode.
        showAction(PanelToastHelper.ToastMode.RETRY, message, R.string.voice_retry)
    }

    /** The card shows [message] with the action of [mode] until that is tapped. */
    fun showAction(mode: PanelToastHelper.ToastMode, message: String?, actionRes: Int) {
        // A pending auto-hide from an earlier info message is cancelled first. Otherwise it could
        // hide this card, which must stay up until its action is tapped.
        cancelHide()
        toastMode = mode
        panel.messageText.text = message
        panel.actionButton.setText(actionRes)
        panel.actionButton.visibility = View.VISIBLE
        panel.contentPanel.visibility = View.VISIBLE
    }

    fun scheduleBindRetry(taskId: String) {
        // Incrementing before the watchdog is built gives this bind a generation number that no
        // earlier bind has.
        pendingTaskGeneration++
        pendingTaskId = taskId
        // 宿主包名优先取 statusSupplier，为空时取当前输入框所属包名
        val supplied = statusSupplier?.invoke() as String?
        pendingTaskOwner = if (!supplied.isNullOrEmpty()) supplied else {
            // The package name of the focused editor is the fallback. The owner becomes "" when no
            // InputMethodService or editor info is found.
            findInputMethodService()?.currentInputEditorInfo?.packageName ?: ""
        }
        // Only the length of the account is logged, never its value.
        val account = SessionTracker.currentUid()
        pendingTaskAccount = account
        awaitingResult = true
        Logger.i(
            "FunAudioIME",
            "bindRetry: taskId=$taskId host=$pendingTaskOwner" +
                    " accountLen=${account.length} generation=$pendingTaskGeneration recovery=$recoveryMode"
        )
        val generation = pendingTaskGeneration
        // Any previous watchdog is removed, so at most one stays armed. For example, if task A is
        // bound and task B is bound 10 s later, only B's timer is left.
        pendingFailureCallback?.let { handler.removeCallbacks(it) }
        val timeout = RetryWatchdogTask(this, generation, taskId)
        pendingFailureCallback = timeout
        // The watchdog fires 60 000 ms (60 s) after the latest bind, unless reset or another bind
        // removes it first.
        handler.postDelayed(timeout, 60000L)
    }

    fun cancelHide() {
        handler.removeCallbacks(hideRunnable)
    }

    fun findInputMethodService(): InputMethodService? {
        // The loop walks the chain of baseContext values and returns the first InputMethodService
        // it meets.
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is InputMethodService) return current
            current = current.baseContext
        }
        return current as? InputMethodService
    }

    fun hidePanel() {
        cancelHide()
        panel.contentPanel.visibility = View.GONE
    }

    fun reset() {
        // Disarming the watchdog and bumping the generation together means neither a queued nor a
        // late timeout matches the cleared task. The owner, the account and the card are left as
        // they are.
        pendingFailureCallback?.let { handler.removeCallbacks(it) }
        pendingFailureCallback = null
        pendingTaskGeneration++
        awaitingResult = false
        pendingTaskId = null
        primaryTaskHandler = null
        secondaryTaskHandler = null
        primaryTaskObserver = null
        secondaryTaskObserver = null
        recoveryMode = false
    }

    fun errorMessage(state: Int): String? {
        // Messages are resolved through the context from LocaleManager.applyLocale, so they follow
        // the app's chosen language.
        val localized = LocaleManager.applyLocale(context)
        // Codes map to fixed strings, and any code not listed falls to voice_error_other. For
        // example, 401 gives voice_error_401 and 403 gives voice_error_other. Code -15 returns
        // null, so the caller gets no message.
        return when (state) {
            -100 -> localized.getString(R.string.voice_error_minus100)
            500 -> localized.getString(R.string.voice_error_500)
            400 -> localized.getString(R.string.voice_error_400)
            401 -> localized.getString(R.string.voice_error_401)
            -17 -> localized.getString(R.string.voice_error_minus17)
            -16 -> localized.getString(R.string.voice_error_minus16)
            -15 -> null
            -12 -> localized.getString(R.string.voice_error_minus12)
            -11 -> localized.getString(R.string.voice_error_minus11)
            -10 -> localized.getString(R.string.voice_error_minus10)
            -9 -> localized.getString(R.string.voice_error_minus9)
            -8 -> localized.getString(R.string.voice_error_minus17)
            -7 -> localized.getString(R.string.voice_error_minus7)
            -6 -> localized.getString(R.string.voice_error_minus6)
            -5 -> localized.getString(R.string.voice_error_minus5)
            -4 -> localized.getString(R.string.voice_error_minus4)
            -3 -> localized.getString(R.string.voice_error_minus3)
            -2 -> localized.getString(R.string.voice_error_minus2)
            -1 -> localized.getString(R.string.voice_error_minus1)
            else -> localized.getString(R.string.voice_error_other)
        }
    }

    fun showStringRes(resId: Int) {
        pendingResultCallback?.invoke()
        awaitingResult = false
        // The resource is resolved through the locale-applied context and then shown as a timed
        // info message.
        val message = LocaleManager.applyLocale(context).getString(resId)
        showInfoToast(message)
    }

    fun showInfoToast(info: String) {
        // Showing any info message ends the wait for a result and runs pendingResultCallback
        // first.
        pendingResultCallback?.invoke()
        awaitingResult = false
        // The old auto-hide is cancelled so the 3 s timer restarts from this message rather than
        // an earlier one.
        cancelHide()
        dismissCallback?.invoke()
        toastMode = PanelToastHelper.ToastMode.INFO
        panel.messageText.text = info
        // Info messages have no action, so the button is hidden.
        panel.actionButton.visibility = View.GONE
        panel.contentPanel.visibility = View.VISIBLE
        handler.postDelayed(hideRunnable, 3000L)
    }

}
