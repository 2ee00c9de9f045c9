/*
 * Drag-reorder helpers for the keyboard list of KeyboardLayoutAndSelectionActivity, chosen by
 * action code. Action 1 snapshots the list when a move starts. The default action compares that
 * snapshot with the current list when the move ends, saving and logging the new order only if it
 * changed. Action 0 reports positions from 1 to the list size.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.UserKeyboard;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;

public final class KeyboardOrderTask implements Function0<Object> {
    public final int action;
    public final KeyboardLayoutAndSelectionActivity activity;

    public KeyboardOrderTask(KeyboardLayoutAndSelectionActivity keyboardLayoutAndSelectionActivity, int action) {
        this.action = action;
        this.activity = keyboardLayoutAndSelectionActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        KeyboardLayoutAndSelectionActivity keyboardLayoutAndSelectionActivity = this.activity;
        switch (this.action) {
            case 0:
                // The range is inclusive: three keyboards give 1..3, and an empty list gives 1..0,
                // which is empty.
                return new IntRange(1, keyboardLayoutAndSelectionActivity.keyboards.size());
            case 1:
                // Takes a copy rather than the list itself, so moves made in place on keyboards do
                // not also change the snapshot.
                keyboardLayoutAndSelectionActivity.cachedKeyboards = new ArrayList<>(keyboardLayoutAndSelectionActivity.keyboards);
                return unit;
            default:
                List cachedKeyboards = keyboardLayoutAndSelectionActivity.cachedKeyboards;
                // The snapshot is cleared before comparing, so a second end call without a new
                // snapshot does nothing.
                keyboardLayoutAndSelectionActivity.cachedKeyboards = null;
                if (cachedKeyboards != null) {
                    ArrayList keyboards = keyboardLayoutAndSelectionActivity.keyboards;
                    // Lists are compared element by element: moving a keyboard away and back
                    // leaves them equal, so nothing is saved.
                    if (!cachedKeyboards.equals(keyboards)) {
                        AppPreferences.INSTANCE.saveUserKeyboards(keyboardLayoutAndSelectionActivity, keyboards);
                        Logger logger = Logger.INSTANCE;
                        ArrayList keyboardIds = new ArrayList<>(keyboards.size());
                        int size = keyboards.size();
                        int i = 0;
                        while (i < size) {
                            Object keyboard = keyboards.get(i);
                            i++;
                            keyboardIds.add(((UserKeyboard) keyboard).getId());
                        }
                        logger.i("KeyboardLayoutSelection", "persistOrder: op=move order=" + keyboardIds);
                    }
                }
                return unit;
        }
    }
}
