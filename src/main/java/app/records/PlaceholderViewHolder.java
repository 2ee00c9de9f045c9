/*
 * Placeholder view holder that passes its view straight to the base holder.
 */
package app.records;

import android.view.View;

import recycler.RecyclerViewHolder;

public final class PlaceholderViewHolder extends RecyclerViewHolder {
    public PlaceholderViewHolder(View view) {
        super(view);
    }
}
