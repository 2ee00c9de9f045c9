/*
 * On each primary clipboard change, the stored deleted-clip hash in "keyboard_settings" is cleared
 * and the clipboard history is asked to capture the new clip. A copied toast is shown on the
 * shortcut bar only when all of these hold: the capture returns true, a voice panel exists, the
 * clipboard panel is not the current input mode, voice input is idle, sync and the top-bar entry
 * are enabled, and no action chip is showing. A DispatchTask is then scheduled on the bar's
 * handler.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.ClipboardManager;
import android.content.Context;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;

/** 监听系统剪贴板变化：清除删除标记，条件满足时显示复制成功提示条。 */
public final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    public final FunAudioInputMethodService service;

    public ClipboardChangeListener(FunAudioInputMethodService service) {
        this.service = service;
    }

    @Override public final void onPrimaryClipChanged() {
        ClipboardHistoryManager instance = ClipboardHistoryManager.INSTANCE;
        // The mark is cleared on every change before capture runs, whether or not the clip is
        // captured afterwards.
        service.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
                .edit().putString("clipboard_deleted_hash", "").apply();
        Logger.INSTANCE.d("ClipboardHistory", "clip deleted mark cleared");

        if (instance.captureClipboard(service)) {
            // A null keyboard container counts as not being in the clipboard panel.
            if (service.voicePanel != null && (service.keyboardContainer == null || service.keyboardContainer.getInputMode() != InputMode.CLIPBOARD_PANEL)) {
                VoiceInputPanelView.PanelState ps = service.voicePanel.getPanelState();
                // Any of these six recording, processing or long-press states suppresses the
                // toast.
                boolean isVoiceBusy = ps == VoiceInputPanelView.PanelState.RECORDING
                        || ps == VoiceInputPanelView.PanelState.PROCESSING
                        || ps == VoiceInputPanelView.PanelState.LONG_PRESS_RECORDING
                        || ps == VoiceInputPanelView.PanelState.LONG_PRESS_TRANSLATION
                        || ps == VoiceInputPanelView.PanelState.LONG_PRESS_LOCK
                        || ps == VoiceInputPanelView.PanelState.LONG_PRESS_CANCEL;
                if (!isVoiceBusy) {
                    // 显示复制成功提示条，2.5 秒后隐藏
                    if (instance.isSyncEnabled(service)
                            && instance.isTopbarEntryEnabled(service)) {
                        ShortcutBar shortcutBar = service.voicePanel.getShortcutBar();
                        // The toast takes the bar only when actionChipState is NONE.
                        if (shortcutBar != null && shortcutBar.root != null
                                && shortcutBar.actionChipState == ShortcutBar.ActionChipState.NONE) {
                            // Any hide task already scheduled is removed before the new one is
                            // posted. With repeated copies, only the delay from the latest copy
                            // applies.
                            if (shortcutBar.hideRunnable != null)
                                shortcutBar.handler.removeCallbacks(shortcutBar.hideRunnable);
                            shortcutBar.copiedToastVisible = true;
                            shortcutBar.root.setVisibility(android.view.View.VISIBLE);
                            shortcutBar.refreshLayout();
                            shortcutBar.hideRunnable = new DispatchTask(shortcutBar, 0);
                            shortcutBar.handler.postDelayed(shortcutBar.hideRunnable, 2500);
                            Logger.INSTANCE.i("FunAudioIME", "copiedToast: show");
                        }
                    }
                }
            }
        }
    }
}
