package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import app.selretra.view.FontWeightSpan;
import supplier.ValueSupplier;

/**
 * Supplies a new weight 500 font span on each call.
 */
public final class BufferFactory implements ValueSupplier {
    @Override
    public final Object get() {
        return new FontWeightSpan(500);
    }
}
