/*
 * In mode 0, pins the answer view's scroll view to the bottom unless the user is scrolling; every
 * mode then refreshes the scroll state.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollToBottomTask implements Runnable {
    public final int mode;
    public final AnswerView panel;

    public ScrollToBottomTask(AnswerView panel, int i) {
        this.mode = i;
        this.panel = panel;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AnswerView answerView = this.panel;
                if (!answerView.userScrolling) {
                    ScrollView scrollView = answerView.scrollView;
                    View childAt = scrollView.getChildAt(0);
                    if (childAt != null) {
                        // The bottom offset is content height minus viewport height, floored at 0.
                        // For example, content of 1200 in an 800 viewport scrolls to 400, while
                        // 500 in 800 stays at 0.
                        int height = childAt.getHeight() - scrollView.getHeight();
                        scrollView.scrollTo(0, height >= 0 ? height : 0);
                    }
                }
                answerView.updateScrollState();
                return;
            default:
                this.panel.updateScrollState();
                return;
        }
    }
}
