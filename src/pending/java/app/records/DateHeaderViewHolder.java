/*
 * View holder for a date header row that keeps the DateHeaderBinding whose root it shows.
 */
package app.records;

import recycler.RecyclerViewHolder;

import databinding.DateHeaderBinding;

public final class DateHeaderViewHolder extends RecyclerViewHolder {
    public final DateHeaderBinding binding;

    public DateHeaderViewHolder(DateHeaderBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}
