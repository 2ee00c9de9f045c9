/*
 * Supplies values on demand for the marker sheet: kinds 0 to 2 resolve a color resource against
 * the fragment's context and return it boxed, and any other kind dismisses the sheet and returns
 * Unit.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import com.velriria.funaudio.cosyvoice.R;
import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function0;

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
                // requireContext throws IllegalStateException if the fragment is not attached, so
                // the color kinds must only be invoked while it is.
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), R.color.memo_marker_sheet_text_primary));
            case 1:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), R.color.login_cancel_button_text));
            case 2:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), R.color.memo_marker_sheet_background));
            default:
                this.fragment.dismissSheet();
                return kotlin.Unit.INSTANCE;
        }
    }
}
