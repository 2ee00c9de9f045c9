package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velriria.funaudio.cosyvoice.ui.activities.UiLayoutSettingsActivity;

public final class ScrollOrLayoutTask implements Runnable {

    public final float scale;

    public final Object owner;

    public final Object target;

    public final int kind;

    public ScrollOrLayoutTask(Object owner, Object target, float scale, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.scale = scale;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SelreTraTodoFragment selreTraTodoFragment = (SelreTraTodoFragment) this.owner;
                RecyclerView recyclerView = selreTraTodoFragment.getTodoList();
                // A missing list or a layout manager that is not linear makes this kind do
                // nothing.
                RecyclerView.LayoutManager layoutManager = recyclerView != null ? recyclerView.getLayoutManager() : null;
                LinearLayoutManager linearLayoutManager = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
                if (linearLayoutManager != null) {
                    // The match row is placed 12 scaled units below the top; with scale 2.75 the
                    // offset is (int) 33.0 = 33 pixels.
                    linearLayoutManager.scrollToPositionWithOffset(((TodoSearchMatch) this.target).getRowIndex(), (int) (12 * this.scale));
                    break;
                }
                break;
            default:
                float scale = this.scale;
                float width = ((FrameLayout) this.target).getWidth();
                ((UiLayoutSettingsActivity) this.owner).applyPreview(width, scale);
                break;
        }
    }
}
