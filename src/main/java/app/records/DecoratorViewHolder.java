/*
 * View holder that only hands the given view to the base holder.
 */
package app.records;

import android.view.View;

import recycler.RecyclerViewHolder;

public final class DecoratorViewHolder extends RecyclerViewHolder {
    public DecoratorViewHolder(View view) {
        super(view);
    }
}
