/*
 * Recomputes the AnswerView's scroll state on every scroll change, ignoring the positions passed
 * in.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.View;

public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final AnswerView answerView;

    public ScrollChangeListener(AnswerView answerView) {
        this.answerView = answerView;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        this.answerView.updateScrollState();
    }
}
