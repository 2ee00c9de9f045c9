/*
 * Holds one candidate TextView for the grid adapter and, on creation, gives it the adapter's
 * horizontal padding on both sides with no vertical padding.
 */
package com.velriria.funaudio.cosyvoice;

import android.widget.TextView;

public final class CandidateViewHolder extends recycler.RecyclerViewHolder {

    public final CandidateGridAdapter adapter;
    public final TextView textView;

    public CandidateViewHolder(CandidateGridAdapter adapter, TextView textView) {
        super(textView);
        this.adapter = adapter;
        this.textView = textView;
        int hPad = adapter.horizontalPadding;
        textView.setPadding(hPad, 0, hPad, 0);
    }

}
