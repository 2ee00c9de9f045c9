/*
 * Extends Markwon's LastLineSpacingSpan without changes, passing the spacing size straight to the
 * parent.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import io.noties.markwon.core.spans.LastLineSpacingSpan;

public final class SizedPlaceholder extends LastLineSpacingSpan {
    public SizedPlaceholder(int size) {
        super(size);
    }
}
