package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.SharedPreferences;
import android.view.View;

/**
 * Defers the panel refresh to the view's queue, whatever key changed.
 */
public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final FunctionPanelView view;

    public PreferenceChangeListener(FunctionPanelView functionPanelView) {
        this.view = functionPanelView;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        View view = this.view;
        // Posting keeps the work off the preference callback and on the view's thread.
        view.post(new DeferredAction(4, view));
    }
}
