/*
 * A two-argument callback: the first argument is an Integer key into a map on the KeyboardView,
 * and the second is the new selected index. Kind 0 looks the key up in keyGroups as a
 * ScoredCandidateSet, and other kinds look it up in pressedKeys as a CandidateSet.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import com.velriria.funaudio.cosyvoice.ui.keyboard.CandidateSet;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView;
import com.velriria.funaudio.cosyvoice.ui.keyboard.ScoredCandidateSet;

/** Bridges keyboard-reported selection ({@code (Integer,Integer) -> Unit}) into KeyboardView state. */
public final class KeyboardValueUpdater implements x4.c_2 {
    public final int kind;
    public final KeyboardView keyboardView;

    public KeyboardValueUpdater(KeyboardView keyboardView, int kind) {
        this.kind = kind; this.keyboardView = keyboardView;
    }

    @Override
    public final Object h(Object window, Object keyValue) {
        int kind = this.kind;
        Integer key = (Integer) window;
        // Unboxing means a null index throws NullPointerException.
        int intValue = (Integer) keyValue;
        switch (kind) {
            case 0: {
                KeyboardView s = keyboardView;
                ScoredCandidateSet group = (ScoredCandidateSet) s.keyGroups.get(key);
                // A missing entry or an unchanged index is a no-op. Otherwise the index is stored
                // and the view invalidated, so redraws happen only on real changes.
                if (group != null && group.selectedIndex != intValue) {
                    group.selectedIndex = intValue;
                    s.invalidate();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                KeyboardView s = keyboardView;
                CandidateSet set = (CandidateSet) s.pressedKeys.get(key);
                if (set != null && set.selectedIndex != intValue) {
                    set.selectedIndex = intValue;
                    s.invalidate();
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
