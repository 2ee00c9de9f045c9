package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import kotlin.jvm.functions.Function0;

/**
 * Build copy: only kind 2, the marker sheet's title bar close, is joined; the whole file (the text
 * supplier and the translation and share sheets) stays in src/pending.
 */
public final class SheetValueSupplier implements Function0<Object> {

    public final Object target;

    public final int kind;

    public SheetValueSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        ((RecordingMarkerSheetFragment) this.target).dismiss();
        return kotlin.Unit.INSTANCE;
    }
}
