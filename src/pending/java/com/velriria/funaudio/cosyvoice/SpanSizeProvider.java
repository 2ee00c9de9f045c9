package com.velriria.funaudio.cosyvoice;

public final class SpanSizeProvider extends E.d_2 {
    public final CandidateExpandPanel owner;

    public SpanSizeProvider(CandidateExpandPanel owner) {
        this.owner = owner;
    }

    @Override
    public final int k(int position) {
        CandidateGridAdapter adapter = owner.adapter;
        // Positions outside the widths list fall back to a span size of 1.
        if (position >= 0 && position < adapter.widths.size()) {
            return (Integer) adapter.widths.get(position);
        }
        adapter.getClass();
        return 1;
    }
}
