/*
 * Footer view holder that adds nothing beyond wrapping its view.
 */
package app.records;

import android.view.View;

import recycler.RecyclerViewHolder;

public final class FooterViewHolder extends RecyclerViewHolder {
    public FooterViewHolder(View view) {
        super(view);
    }
}
