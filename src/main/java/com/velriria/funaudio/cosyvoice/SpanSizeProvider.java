/*
 * Gives each grid position the span count stored in the adapter's widths list; positions outside
 * that list get span 1.
 */
package com.velriria.funaudio.cosyvoice;

public final class SpanSizeProvider extends androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup {
    public final CandidateExpandPanel owner;

    public SpanSizeProvider(CandidateExpandPanel owner) {
        this.owner = owner;
    }

    @Override
    public final int getSpanSize(int position) {
        CandidateGridAdapter adapter = owner.adapter;
        if (position >= 0 && position < adapter.widths.size()) {
            // Unboxing assumes widths holds non-null Integers.
            return (Integer) adapter.widths.get(position);
        }
        return 1;
    }
}
