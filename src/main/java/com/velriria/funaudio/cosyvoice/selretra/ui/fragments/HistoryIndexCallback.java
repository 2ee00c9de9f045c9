/*
 * Adapts a Kotlin one-argument callback that receives a tab index to HistoryFragment.selectTabAt
 * and always returns Unit.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment;

import kotlin.jvm.functions.Function1;

public final class HistoryIndexCallback implements Function1<Object, Object> {

    public final HistoryFragment fragment;

    public final int kind;

    public HistoryIndexCallback(HistoryFragment historyFragment, int kind) {
        this.kind = kind;
        this.fragment = historyFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a non-null Integer; anything else fails here with a
        // ClassCastException or NullPointerException before any branch runs.
        int intValue = (Integer) obj;
        // Both kinds act the same; a null fragment makes the call a no-op that still returns Unit.
        switch (this.kind) {
            case 0:
                HistoryFragment historyFragment = this.fragment;
                if (historyFragment != null) {
                    historyFragment.selectTabAt(intValue);
                    break;
                }
                break;
            default:
                HistoryFragment historyFragment2 = this.fragment;
                if (historyFragment2 != null) {
                    historyFragment2.selectTabAt(intValue);
                    break;
                }
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
