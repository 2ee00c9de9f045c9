/*
 * No-argument supplier whose kind picks the job: kind 0 returns the TextView's text as it is at
 * call time, and other kinds dismiss the translation, recording or share sheet and return Unit.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.widget.TextView;

import functions.NullaryFunction;

public final class SheetValueSupplier implements NullaryFunction {

    /**
     * Its type must match the kind, since each branch casts it.
     */
    public final Object target;

    public final int kind;

    public SheetValueSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ((TextView) this.target).getText();
            case 1:
                ((SelreTraTranslationSheetFragment) this.target).dismiss();
                return kotlin.Unit.INSTANCE;
            case 2:
                ((RecordingMarkerSheetFragment) this.target).dismiss();
                return kotlin.Unit.INSTANCE;
            default:
                ((ShareSummarySheetFragment) this.target).dismiss();
                return kotlin.Unit.INSTANCE;
        }
    }
}
