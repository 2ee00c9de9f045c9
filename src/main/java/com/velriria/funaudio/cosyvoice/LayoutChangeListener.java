/*
 * Reacts to layout changes of the candidate panel's views, picked by kind: kind 0 recomputes the
 * adapter's column widths when the width changes, and any other kind posts a PanelLayoutTask when
 * the width or height changes.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final CandidateExpandPanel owner;
    public final int kind;

    public LayoutChangeListener(CandidateExpandPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 0:
                CandidateExpandPanel owner = this.owner;
                owner.getClass();
                int panelWidth = (right - left) - v.getPaddingLeft() - v.getPaddingRight();
                // Work happens only for a positive content width whose outer width differs from
                // before, so layout passes that keep the same width do not refresh the grid.
                if (panelWidth > 0 && (right - left) != (oldRight - oldLeft)) {
                    // The update is posted to the RecyclerView instead of running inside the
                    // layout callback.
                    owner.recyclerView.post(() -> {
                        // Example: 900 px of content width with maxLines 3 gives availableWidth
                        // 300.0.
                        owner.adapter.availableWidth = (float) panelWidth / owner.adapter.maxLines;
                        owner.adapter.computeColumnWidths();
                        owner.adapter.notifyDataSetChanged();
                    });
                }
                return;
            default:
                CandidateExpandPanel owner2 = this.owner;
                owner2.getClass();
                if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
                    v.post(new PanelLayoutTask(owner2, 2));
                }
                return;
        }
    }
}
