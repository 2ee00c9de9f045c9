package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.ui.widgets.PanelListener;

/**
 * Holds the service, owner, candidate text and reported source for one candidate selection; all
 * fields are fixed at construction.
 */
public final class CandidateSelectionListener implements PanelListener {

    public final FunAudioInputMethodService service;
    public final QaSearchTarget owner;
    /**
     * 该候选项的文本内容
     */
    public final String text;

    /**
     * 点击候选词时回报的来源
     */
    public final String source;

    public CandidateSelectionListener(FunAudioInputMethodService service, QaSearchTarget owner, String text, String source) {
        this.service = service;
        this.owner = owner;
        this.text = text;
        this.source = source;
    }
}
