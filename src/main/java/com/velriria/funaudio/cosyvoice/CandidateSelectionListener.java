package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.ui.widgets.PanelListener;

/**
 * The voice Q&A panel's host: holds the service, the voice session (owner), the selected text the
 * question is about and the reported source; all fields are fixed at construction.
 */
public final class CandidateSelectionListener implements PanelListener {

    public final FunAudioInputMethodService service;
    public final VoiceCoordinator owner;
    /**
     * 该候选项的文本内容
     */
    public final String text;

    /**
     * 点击候选词时回报的来源
     */
    public final String source;

    public CandidateSelectionListener(FunAudioInputMethodService service, VoiceCoordinator owner, String text, String source) {
        this.service = service;
        this.owner = owner;
        this.text = text;
        this.source = source;
    }

    @Override
    public void onQaSearchStopRecording() {
        owner.stopVoiceInput();
    }

    @Override
    public void onQaSearchStartRecording() {
        owner.startVoiceInput(source, true, text, null, null, 0, null);
    }
}
