/*
 * View holder built from an AnimatedItemBinding, whose root becomes the item view.
 */
package app.records;

import android.animation.ObjectAnimator;

import databinding.AnimatedItemBinding;

import recycler.RecyclerViewHolder;

public final class AnimatedViewHolder extends RecyclerViewHolder {
    public final AnimatedItemBinding binding;
    /**
     * Mutable animator slots that stay null until assigned from outside.
     */
    public ObjectAnimator hideAnimator;
    public ObjectAnimator showAnimator;

    public AnimatedViewHolder(AnimatedItemBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}
