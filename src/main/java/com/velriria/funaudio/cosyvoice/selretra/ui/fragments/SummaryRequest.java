package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

/**
 * Holds a history fragment with the text for a summary.
 */
public final class SummaryRequest {
    public final SelreTraHistoryFragment fragment;
    public final String text;

    public SummaryRequest(SelreTraHistoryFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }
}
