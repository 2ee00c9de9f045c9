/*
 * Status callback for the input method history fragment that hands each status event to the UI
 * thread as an InputStateTask of kind 5, run through the activity. Events that arrive while the
 * fragment has no activity are dropped.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.velriria.funaudio.cosyvoice.InputStateTask;
import com.velriria.funaudio.cosyvoice.StatusCallback;

public final class ImeHistoryCallback implements StatusCallback {
    public final InputMethodHistoryFragment fragment;

    public ImeHistoryCallback(InputMethodHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStatus(int state, String name, String value) {
        Fragment self = this.fragment;
        Activity activity = self.getActivity();
        if (activity != null) {
            InputStateTask task = new InputStateTask(self, name, value, state, 5);
            activity.runOnUiThread(task);
        }
    }
}
