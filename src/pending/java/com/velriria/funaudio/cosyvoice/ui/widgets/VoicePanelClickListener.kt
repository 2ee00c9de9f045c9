/*
 * One OnClickListener class serves several panel buttons and branches on kind. Most branches reach
 * the input method service through the listener's ImeBridge weak reference and stop quietly if the
 * listener is missing or the service has been collected. Kinds 0 and 2 run their work through
 * ImeBridge.runWithEditorAction, using an action code resolved from the editor's imeOptions. Kind
 * 1 cancels voice input, kind 3 collapses the panel and kind 5 toggles the function panel. Kind 4
 * and every other kind invoke panel callbacks.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.View
import bridge.ImeBridge
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.TaskRunnable
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.ActionKeyboardUtils
import feedback.HapticPrefs
import java.lang.ref.WeakReference

/**
 * VoiceInputPanelView 的按钮点击监听器集合，通过 kind 区分各按钮行为。
 *
 * - 1：取消按钮
 * - 4：结果页切换入口
 * - 其他：搜索入口
 */
class VoicePanelClickListener(
    val panel: VoiceInputPanelView,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val b = panel
        when (kind) {
            0 -> {
                val listener = b.interactionListener ?: return
                // The action for kind 0 is DeferredOwnerAction with code 3, handed straight to
                // runWithEditorAction.
                val onPicked = DeferredOwnerAction(b, 3)
                val service = ((listener as ImeBridge).serviceRef as WeakReference<*>).get() as FunAudioInputMethodService?
                    ?: return
                val editorInfo = service.currentInputEditorInfo
                // The action code falls back to 1 when there is no editor info; otherwise
                // ActionKeyboardUtils derives it from imeOptions.
                ImeBridge.runWithEditorAction(
                    service,
                    if (editorInfo == null) 1 else ActionKeyboardUtils.resolveAction(service, editorInfo.imeOptions),
                    onPicked
                )
            }
            1 -> {
                if (HapticPrefs.enabled) {
                    b.performHapticFeedback(3)
                }
                // The panel goes IDLE before the service lookup, so it resets even when the
                // listener or service is gone.
                b.setPanelState(VoiceInputPanel.PanelState.IDLE)
                val listener = b.interactionListener ?: return
                val service = ((listener as ImeBridge).serviceRef as WeakReference<*>).get() as FunAudioInputMethodService?
                    ?: return
                // 取消语音输入：清理翻译状态与识别会话，并复位面板
                Logger.d("FunAudioIME", "onCancelButtonClick: cancelling voice input")
                FunAudioInputMethodService.trackClickPosition(
                    "keyboard_voice_panel_cancel"
                )
                // The service's voice flag and network watch are shut off first. The engine
                // listener then drops its fallback, one-shot and pending text and id before the
                // session is cancelled and the panel's voice state is reset.
                service.voiceInputActive = false
                service.stopOfflineNetworkWatch()
                val engineListener = service.engineListener
                engineListener.cancelPendingFallback()
                engineListener.terminateOneShot("translation_state_cleared")
                engineListener.pendingText = null
                engineListener.pendingTaskId = null
                service.inputSession?.activeSession?.cancelSession()
                service.voicePanel?.resetVoiceState()
            }
            2 -> {
                val onPicked = DeferredOwnerAction(b, 4)
                val listener = b.interactionListener ?: return
                // Kind 2 wraps DeferredOwnerAction code 4 in UiActionRunnable and then
                // TaskRunnable, so the panel action runs only through runWithEditorAction.
                val action = UiActionRunnable(8, onPicked, b)
                val service = ((listener as ImeBridge).serviceRef as WeakReference<*>).get() as FunAudioInputMethodService?
                    ?: return
                val editorInfo = service.currentInputEditorInfo
                ImeBridge.runWithEditorAction(
                    service,
                    if (editorInfo == null) 1 else ActionKeyboardUtils.resolveAction(service, editorInfo.imeOptions),
                    TaskRunnable(12, action, service)
                )
            }
            3 -> {
                if (HapticPrefs.enabled) {
                    b.performHapticFeedback(3)
                }
                // In onboarding mode the haptic feedback still fires, but the collapse is skipped;
                // kind 5 follows the same rule.
                if (b.onboardingMode) return
                val listener = b.interactionListener ?: return
                val service = ((listener as ImeBridge).serviceRef as WeakReference<*>).get() as FunAudioInputMethodService?
                    ?: return
                service.collapseVoicePanel()
            }
            4 -> {
                if (HapticPrefs.enabled) {
                    b.performHapticFeedback(3)
                }
                b.onResultSwitchEntryClick?.invoke()
            }
            5 -> {
                if (HapticPrefs.enabled) {
                    b.performHapticFeedback(3)
                }
                if (b.onboardingMode) return
                val listener = b.interactionListener ?: return
                val service = ((listener as ImeBridge).serviceRef as WeakReference<*>).get() as FunAudioInputMethodService?
                    ?: return
                // The function panel toggles only while AppSupportUtils.running is false.
                if ( !AppSupportUtils.running )
                    service.toggleFunctionPanel()
            }
            else -> {
                // Any kind other than 0 to 5 lands here, and nothing happens when the callback is
                // null.
                b.onSearchEntryClick?.invoke()
            }
        }
    }
}
