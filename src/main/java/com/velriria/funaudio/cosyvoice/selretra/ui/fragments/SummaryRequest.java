package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds a history fragment with the id of the record to scroll to once the list's item
 * animations have finished.
 */
public final class SummaryRequest implements RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
    public final SelreTraHistoryFragment fragment;
    public final String text;

    public SummaryRequest(SelreTraHistoryFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void onAnimationsFinished() {
        fragment.scrollToRecord(text);
    }
}
