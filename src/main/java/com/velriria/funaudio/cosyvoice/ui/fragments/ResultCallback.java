/*
 * Casts the first argument to Integer and the second to WeeklySummary. Other types throw
 * ClassCastException, and a null first argument throws NullPointerException on unboxing. The call
 * returns Unit after applying the result.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import com.velriria.funaudio.cosyvoice.WeeklySummary;

import callbacks.BiCallback;

/**
 * Adapts a two-argument result into WeeklySummaryModuleView.applyResult, with index passed through as the
 * variant.
 */
public final class ResultCallback implements BiCallback {
    public final int index;
    public final WeeklySummaryModuleView owner;

    public ResultCallback(int index, WeeklySummaryModuleView owner) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        int i = (Integer) arg0;
        WeeklySummary summary = (WeeklySummary) arg1;
        WeeklySummaryModuleView.applyResult(this.index, this.owner, i, summary);
        return kotlin.Unit.INSTANCE;
    }
}
