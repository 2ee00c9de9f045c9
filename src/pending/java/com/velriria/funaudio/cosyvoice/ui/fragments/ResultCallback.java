package com.velriria.funaudio.cosyvoice.ui.fragments;

import com.velriria.funaudio.cosyvoice.WeeklySummary;

import callbacks.AccountLogger;

/**
 * Adapts a two-argument result into SummaryModule.applyResult, with index passed through as the
 * variant.
 */
public final class ResultCallback implements AccountLogger {
    public final int index;
    public final SummaryModule owner;

    public ResultCallback(int index, SummaryModule owner) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final Object onResult(Object arg0, Object arg1) {
        // arg0 must be a non-null Integer, otherwise unboxing throws.
        int i = (Integer) arg0;
        WeeklySummary summary = (WeeklySummary) arg1;
        SummaryModule.applyResult(this.index, this.owner, i, summary);
        return kotlin.Unit.INSTANCE;
    }
}
