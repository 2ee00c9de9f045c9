/*
 * Forwards clipboard delete-all visibility to the shortcut bar of the service's voice panel.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.ui.widgets.ItemCallback;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;
import com.velriria.funaudio.cosyvoice.ui.widgets.WidgetMarker;

public final class ShortcutBarSync implements WidgetMarker, ItemCallback {

    public final FunAudioInputMethodService service;

    public ShortcutBarSync(FunAudioInputMethodService service) {
        this.service = service;
    }

    public void updateClipboardDeleteVisible(boolean visible) {
        // When either the voice panel or its shortcut bar is missing, the request is dropped
        // silently rather than kept for later.
        ShortcutBar shortcutBar = null;
        VoiceInputPanelView panelView = this.service.voicePanel;
        if (panelView != null) {
            shortcutBar = panelView.getShortcutBar();
        }
        if (shortcutBar != null) {
            shortcutBar.setClipboardDeleteAllVisible(visible);
        }
    }
}
