/*
 * Creates a span sized by the stored size. Mode 0 yields a CountedItem divider span, and any other
 * mode yields a SizedPlaceholder last-line spacing span.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import io.noties.markwon.editor.PersistedSpans;

public final class PaddingFactory implements PersistedSpans.SpanFactory<Object> {
    public final int mode;
    public final int size;

    public PaddingFactory(int size, int mode) {
        this.mode = mode;
        this.size = size;
    }

    @Override
    public final Object create() {
        if (this.mode != 0) {
            return new SizedPlaceholder(this.size);
        }
        return new CountedItem(this.size);
    }
}
