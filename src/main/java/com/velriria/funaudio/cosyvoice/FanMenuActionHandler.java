/*
 * Handles fan menu picks on the input method service, keyed by the Integer action code in the
 * first argument. Action 4 sends an editor action for the service's current editor, with the
 * caller's Runnable attached. Every other code goes first to onFanMenuAction, and codes 1, 2, 5
 * and 6 then run one more step: expand, delete, symbol panel, or the undo/complete/voice toggle.
 * The second argument is never read, and every path returns Kotlin's Unit.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.inputmethod.EditorInfo;

import callbacks.EventCallback;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;
import com.velriria.funaudio.cosyvoice.ui.widgets.UiActionRunnable;
import app.dispatch.ActionDispatcher;
import app.input.TextEditor;
import kotlin.Unit;

import java.lang.ref.WeakReference;

public final class FanMenuActionHandler implements EventCallback {
    public final FunAudioInputMethodService service;

    public FanMenuActionHandler(FunAudioInputMethodService funAudioInputMethodService) {
        this.service = funAudioInputMethodService;
    }

    @Override // callbacks.EventCallback
    public final Object onAction(Object obj, Object obj2, Object obj3) {
        // The first and third arguments are cast without checks, so a non-Integer code or a
        // non-Runnable third argument throws ClassCastException.
        int action = (Integer) obj;
        Runnable runnable = (Runnable) obj3;
        FunAudioInputMethodService service = this.service;
        // Action 4 skips onFanMenuAction and runs only when both the panel and its session
        // controller (the panel's bridge) exist; otherwise it does nothing.
        if (action == 4) {
            VoiceInputPanelView panel = service.voicePanel;
            if (panel != null) {
                ActionDispatcher controller = (ActionDispatcher) panel.voiceInputListener;
                if (controller != null) {
                    // The caller's runnable is wrapped with the panel as kind 8 and handed to
                    // sendEditorAction.
                    UiActionRunnable pendingAction = new UiActionRunnable(8, runnable, panel);
                    // The dispatcher holds the service only weakly; if it has been collected, no
                    // editor action is sent and the runnable is dropped.
                    FunAudioInputMethodService target = (FunAudioInputMethodService) ((WeakReference) controller.target).get();
                    if (target != null) {
                        EditorInfo editorInfo = target.getCurrentInputEditorInfo();
                        // Without an attached editor the default action 1 is used
                        ActionDispatcher.sendEditorAction(target,
                                editorInfo != null
                                ? ActionKeyboardUtils.resolveEditorAction(target, editorInfo.imeOptions) : 1,
                                pendingAction);
                    }
                }
            }
        } else {
            // Codes 0, 3 and any code above 6 reach only this call.
            service.onFanMenuAction(action);
            // The bubble form flag is cleared only when the expand is allowed; a denied expand
            // changes nothing.
            if (action == 1) {
                if (service.tryExpand("fan_menu")) {
                    VoiceMinimalState.lastFormBubble = Boolean.FALSE;
                    // apply writes the preference in the background, while the static flag is
                    // already false for readers in this process.
                    service.getSharedPreferences("app_setting_prefs", 0).edit()
                            .putBoolean("voice_minimal_last_form_bubble", false).apply();
                }
            } else if (action == 2) {
                // Any pending voice replacement is invalidated and the delete is recorded before
                // the key press is queued on the main thread.
                service.invalidateVoiceReplacement("delete");
                service.recordAction("perform_delete");
                TextEditor dispatcher = service.callbackHolder;
                dispatcher.runOnMainThread(new KeyPressTask(dispatcher, 1));
            } else if (action == 5) {
                if (!service.tryExpand("fan_menu_symbol")) {
                    Logger.INSTANCE.w("FunAudioIME", "bubbleFanSymbol: skipped cause=expand_denied");
                } else {
                    service.showSymbolPanel();
                }
            } else if (action == 6) {
                // Action 6 takes the first case that holds: undo if available, else complete, else
                // stop voice input if it is active, else start it.
                if (service.isUndoAvailable()) {
                    VoiceInputPanelView panel = service.voicePanel;
                    if (panel != null) {
                        // The panel state and the controller state (the panel's bridge) are set on
                        // their own.
                        panel.setPanelState(VoiceInputPanelView.PanelState.UNDO);
                    }
                    ActionDispatcher controller = panel != null ? (ActionDispatcher) panel.voiceInputListener : null;
                    if (controller != null) {
                        controller.undo();
                    }
                } else if (service.isCompleteAvailable()) {
                    VoiceInputPanelView panel = service.voicePanel;
                    if (panel != null) {
                        panel.setPanelState(VoiceInputPanelView.PanelState.COMPLETED);
                    }
                    ActionDispatcher controller = panel != null ? (ActionDispatcher) panel.voiceInputListener : null;
                    if (controller != null) {
                        controller.redo();
                    }
                } else if (service.isVoiceInputActive()) {
                    service.stopVoiceInput("bubble_fan_menu");
                } else {
                    service.startVoiceInput("bubble_fan_menu");
                }
            }
        }
        return Unit.INSTANCE;
    }
}
