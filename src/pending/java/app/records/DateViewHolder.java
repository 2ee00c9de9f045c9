/*
 * Another view holder over a DateHeaderBinding, keeping the binding so the header views can be
 * reached.
 */
package app.records;

import recycler.RecyclerViewHolder;

import databinding.DateHeaderBinding;

public final class DateViewHolder extends RecyclerViewHolder {
    public final DateHeaderBinding binding;

    public DateViewHolder(DateHeaderBinding dateHeaderBinding) {
        super(dateHeaderBinding.root);
        this.binding = dateHeaderBinding;
    }
}
