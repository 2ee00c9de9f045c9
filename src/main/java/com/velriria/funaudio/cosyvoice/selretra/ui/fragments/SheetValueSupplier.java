package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import kotlin.jvm.functions.Function0;

/**
 * Build copy: kinds 1 and 2, the translation sheet's and the marker sheet's title bar close, are
 * joined; the whole file (the text supplier and the share sheet) stays in src/pending.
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
        switch (this.kind) {
            case 1:
                ((SelreTraTranslationSheetFragment) this.target).dismiss();
                return kotlin.Unit.INSTANCE;
            default:
                ((RecordingMarkerSheetFragment) this.target).dismiss();
                return kotlin.Unit.INSTANCE;
        }
    }
}
