package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function0;

/**
 * Picks one of three colour resources by kind (0, 1 or 2); any other kind dismisses the sheet and
 * returns Unit instead of a colour.
 */
public final class MarkerSheetValueSupplier implements Function0<Object> {

    public final SelreTraMarkerSheetFragment fragment;

    public final int kind;

    public MarkerSheetValueSupplier(SelreTraMarkerSheetFragment selreTraMarkerSheetFragment, int kind) {
        this.kind = kind;
        this.fragment = selreTraMarkerSheetFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // requireContext throws if the fragment is not attached, so this must only run
                // while the sheet is shown.
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), 2131034965));
            case 1:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), 2131035269));
            case 2:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), 2131035278));
            default:
                this.fragment.dismissSheet();
                return kotlin.Unit.INSTANCE;
        }
    }
}
