package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Only the done action clears focus and ends the edit; other actions return false so the default
 * handling still runs.
 */
public final class TodoEditorActionListener implements TextView.OnEditorActionListener {
    public final SelreTraTodoFragment fragment;

    public TodoEditorActionListener(SelreTraTodoFragment selreTraTodoFragment) {
        this.fragment = selreTraTodoFragment;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // 6 is EditorInfo.IME_ACTION_DONE
        if (actionId != 6) {
            return false;
        }
        // Focus is cleared before resetEditing so the editor no longer holds focus when the edit is
        // finished.
        view.clearFocus();
        this.fragment.resetEditing();
        return true;
    }
}
