/*
 * Recycler row holder that slides its content left to reveal an arrow and slides it back again,
 * with the current state kept in expanded. expand shows the arrow first and moves the content left
 * by the owner's row height over 250 ms; collapse undoes this, either animated or at once.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import recycler.RecyclerViewHolder;

public final class ExpandablePanel extends RecyclerViewHolder {

    public final LinearLayout content;

    public final HorizontalScrollView scroller;

    public final TextView label;

    public final ImageView arrow;

    public boolean expanded = false;

    public final ClipboardHistoryAdapter owner;

    public ExpandablePanel(ClipboardHistoryAdapter owner, FrameLayout panel, LinearLayout content,
                           HorizontalScrollView scroller, TextView labelView, ImageView arrowView) {
        super(panel);
        this.owner = owner;
        this.content = content;
        this.scroller = scroller;
        this.label = labelView;
        this.arrow = arrowView;
    }

    public final void expand() {
        expanded = true;
        arrow.setVisibility(View.VISIBLE);
        content.animate().translationX(-owner.getRowHeight()).setDuration(250).start();
    }

    /**
     * An animated collapse hides the arrow only after the slide ends, through DeferredViewAction
     * kind 1, so the arrow stays visible while the content moves back over it. The immediate path
     * cancels any running slide first, so that slide can't later overwrite the zero translation.
     */
    public final void collapse(boolean animated) {
        expanded = false;
        if (animated) {
            content.animate().translationX(0f).setDuration(250)
                    .withEndAction(new DeferredViewAction(this, 1)).start();
        } else {
            content.animate().cancel();
            content.setTranslationX(0f);
            arrow.setVisibility(View.INVISIBLE);
        }
    }
}
