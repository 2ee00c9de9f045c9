/*
 * Supplies a new FontWeightSpan with weight 500 each time the Markwon editor's persisted-span
 * cache asks for one.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import app.selretra.view.FontWeightSpan;
import io.noties.markwon.editor.PersistedSpans;

public final class BufferFactory implements PersistedSpans.SpanFactory<Object> {
    @Override
    public final Object create() {
        return new FontWeightSpan(500);
    }
}
