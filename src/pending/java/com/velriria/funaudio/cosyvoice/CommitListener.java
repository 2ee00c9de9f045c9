/*
 * Ignores the received text, refreshes the voice panel's locale strings when a panel exists, and
 * then always updates the keyboard tabs.
 */
package com.velriria.funaudio.cosyvoice;

public final class CommitListener implements TextCallback {

    public final FunAudioInputMethodService service;
    
    public CommitListener(FunAudioInputMethodService service) {
        this.service = service;
    }

    @Override
    public void onText(String text) {
        FunAudioInputMethodService service = this.service;
        if (service.voicePanel != null) service.voicePanel.refreshLocaleStrings();
        service.updateKeyboardTabs();
    }
}
