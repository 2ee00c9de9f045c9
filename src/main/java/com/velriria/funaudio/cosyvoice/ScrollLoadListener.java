/*
 * Starts the candidate panel's load-more when an expanded panel is scrolled to its end, using the
 * panel's grid layout manager to find the last visible item.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollLoadListener extends RecyclerView.OnScrollListener {
    public final Context context;
    public final CandidateExpandPanel controller;

    public ScrollLoadListener(CandidateExpandPanel controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        CandidateExpandPanel panel = this.controller;
        // No check runs while the panel is collapsed or while loadingMore is set, so repeated
        // scroll events do not start duplicate loads.
        if (!panel.expanded || panel.loadingMore) {
            return;
        }
        // Load more once the last visible item is within 100dp of the bottom edge.
        int triggerPx = (int) (this.context.getResources().getDisplayMetrics().density * 100.0f);
        GridLayoutManager lm = panel.layoutManager;
        int itemCount = lm.getItemCount();
        int lastVisiblePosition = lm.findLastVisibleItemPosition();
        if (itemCount <= 0) {
            return;
        }
        View lastVisibleView = lm.findViewByPosition(lastVisiblePosition);
        // Example: at density 3.0 the trigger is 300 px; if the last item ends 250 px above the
        // list's bottom edge, loading starts, and it also starts if the item reaches past that
        // edge.
        if (lastVisiblePosition == itemCount - 1 && lastVisibleView != null
                && recyclerView.getHeight() - lastVisibleView.getBottom() <= triggerPx) {
            panel.triggerLoadMore();
        }
    }
}
