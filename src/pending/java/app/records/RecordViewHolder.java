/*
 * View holder for a record row; the binding root is cast to LinearLayout before it becomes the
 * item view.
 */
package app.records;

import android.widget.LinearLayout;

import app.sdk.RecordBinding;

import recycler.RecyclerViewHolder;

public final class RecordViewHolder extends RecyclerViewHolder {
    public final RecordBinding binding;

    public RecordViewHolder(RecordBinding binding) {
        super((LinearLayout) binding.root);
        this.binding = binding;
    }
}
