/*
 * Draws horizontal divider lines between the rows of a RecyclerView laid out by a
 * GridLayoutManager: one line above the first item, and one along the bottom of each item whose
 * successor starts a new row. Row starts come from the span size lookup, so rows with uneven span
 * sizes still get correct lines.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GridDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Paint flag 1 turns on anti-aliasing.
     */
    public final Paint dividerPaint = new Paint(1);
    public final int dividerSize;

    public GridDividerDecoration(Context context) {
        this.dividerPaint.setColor(context.getColor(R.color.candidate_grid_divider));
        this.dividerSize = (int) context.getResources().getDimension(R.dimen.candidate_grid_divider_size);
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The cast assumes a GridLayoutManager; null means no layout manager is attached yet, so
        // nothing is drawn.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        int visibleCount = parent.getChildCount();
        int spanCount = layoutManager.getSpanCount();
        int totalCount = layoutManager.getItemCount();
        GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
        int i = 0;
        while (i < visibleCount) {
            View child = parent.getChildAt(i);
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            int position = holder != null ? holder.getAdapterPosition() : -1;
            // A child with no adapter position (-1) gets no divider.
            if (position == -1) {
                i++;
            } else {
                if (position == 0) {
                    float top = child.getTop();
                    canvas.drawRect(0.0f, top, parent.getWidth(), top + this.dividerSize, this.dividerPaint);
                }
                // A divider goes under an item when the next item starts a new row.
                int nextPosition = position + 1;
                // Example: with 4 spans and every item of span 1, position 4 has span index 0, so
                // a line is drawn under position 3; the last item never gets one.
                if (nextPosition >= totalCount || spanSizeLookup.getSpanIndex(nextPosition, spanCount) != 0) {
                    i++;
                } else {
                    float bottom = child.getBottom();
                    // The line sits inside the child's bottom edge, covering its last dividerSize
                    // pixels.
                    canvas.drawRect(0.0f, bottom - this.dividerSize, parent.getWidth(), bottom, this.dividerPaint);
                    i++;
                }
            }
        }
    }
}
