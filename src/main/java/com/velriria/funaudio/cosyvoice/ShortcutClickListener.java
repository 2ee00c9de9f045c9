/*
 * Handles taps on ShortcutBar buttons. Each listener instance carries one action code, reads the
 * bar's stateAdapter at click time and ignores the tap while it is null. The adapter is cast to
 * KeyboardStateAdapter, and the action then works on its input method service: clipboard entry,
 * bar refresh, voice redo or delete-swipe restore, style intro screen, function panel toggle,
 * collapse to bubble, or clipboard overlay.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Intent;
import android.view.View;

import com.velriria.funaudio.cosyvoice.ui.MainActivity;
import com.velriria.funaudio.cosyvoice.ui.widgets.ClipboardHistoryPanel;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;

import java.util.HashMap;

import redo.RedoController;

// ShortcutBar 上各按钮的点击处理，按 action 分派。
public final class ShortcutClickListener implements View.OnClickListener {
    public final int action;
    public final ShortcutBar bar;

    public ShortcutClickListener(ShortcutBar bar, int action) {
        this.action = action;
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                // The cast in each branch assumes the bar's Marker is a KeyboardStateAdapter; any
                // other implementation throws ClassCastException.
                Marker tapListener = bar.stateAdapter;
                if (tapListener != null) {
                    ((KeyboardStateAdapter) tapListener).performHaptic();
                    FunAudioInputMethodService.onClipboardEntryTap(((KeyboardStateAdapter) bar.stateAdapter).service);
                }
                break;
            case 1:
                Marker refreshListener = bar.stateAdapter;
                if (refreshListener != null) {
                    ((KeyboardStateAdapter) refreshListener).performHaptic();
                    FunAudioInputMethodService service = ((KeyboardStateAdapter) bar.stateAdapter).service;
                    // Same as action 0, but first refreshes the shortcut bar looked up through the
                    // service's voice panel rather than this.bar. A missing panel or bar skips
                    // only the refresh.
                    ShortcutBar shortcutBar = service.voicePanel != null ? service.voicePanel.getShortcutBar() : null;
                    if (shortcutBar != null) {
                        shortcutBar.refresh();
                    }
                    FunAudioInputMethodService.onClipboardEntryTap(service);
                }
                break;
            case 2:
                Marker redoListener = bar.stateAdapter;
                if (redoListener != null) {
                    ((KeyboardStateAdapter) redoListener).performHaptic();
                    FunAudioInputMethodService service = ((KeyboardStateAdapter) bar.stateAdapter).service;
                    // With a voice redo available, the panel is set to COMPLETED before redo() is
                    // called. Otherwise the tap restores the delete swipe instead.
                    if (service.hasVoiceRedo()) {
                        VoiceInputPanelView panel = service.voicePanel;
                        if (panel != null) {
                            panel.setPanelState(VoiceInputPanelView.PanelState.COMPLETED);
                        }
                        RedoController redoController = service.redoController;
                        if (redoController != null) {
                            redoController.redo();
                        }
                    } else {
                        service.restoreDeleteSwipe(null);
                    }
                }
                break;
            case 3:
                Marker styleListener = bar.stateAdapter;
                if (styleListener != null) {
                    // No haptic feedback here. Any open function panel is closed before the click
                    // is tracked with an empty parameter map.
                    FunAudioInputMethodService service = ((KeyboardStateAdapter) styleListener).service;
                    FunAudioInputMethodService.closeFunctionPanelIfOpen(service);
                    HashMap clickParams = new HashMap<>();
                    FunAudioInputMethodService.trackClickEvent("keyboard_language_style_intro", clickParams);
                    Intent styleIntent = new Intent(service, MainActivity.class);
                    // The intent carries navigate_to=skill_style and is handed to the service's
                    // routeDeeplink instead of being started here.
                    styleIntent.putExtra("navigate_to", "skill_style");
                    service.routeDeeplink(styleIntent);
                }
                break;
            case 4:
                // This action plays no haptic feedback and only toggles the function panel.
                Marker panelListener = bar.stateAdapter;
                // Taps are ignored while AppSupportUtils.running is set.
                if (panelListener != null && !AppSupportUtils.running) {
                    ((KeyboardStateAdapter) panelListener).service.toggleFunctionPanel();
                }
                break;
            case 5:
                // Plays haptic feedback, then has the service collapse to its bubble.
                Marker collapseListener = bar.stateAdapter;
                if (collapseListener != null) {
                ((KeyboardStateAdapter) collapseListener).performHaptic();
                ((KeyboardStateAdapter) bar.stateAdapter).service.collapseToBubble();
                }
                break;
            default:
                // Any action code above 5, or a negative one, lands here and makes the clipboard
                // history panel's overlay visible. It stops quietly when the voice panel or its
                // clipboard panel is missing.
                Marker clipboardListener = bar.stateAdapter;
                if (clipboardListener != null) {
                    ((KeyboardStateAdapter) clipboardListener).performHaptic();
                VoiceInputPanelView clipboardBarPanel = ((KeyboardStateAdapter) bar.stateAdapter).service.voicePanel;
                ClipboardHistoryPanel clipboardPanel = clipboardBarPanel != null ? clipboardBarPanel.getClipboardPanel() : null;
                if (clipboardPanel != null) {
                    clipboardPanel.getOverlayPanel().setVisibility(View.VISIBLE);
                }
                }
                break;
        }
    }
}
