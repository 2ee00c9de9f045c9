/*
 * Passes a level and an end value unchanged to widget.HeadingSpan and adds no behaviour.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import widget.HeadingSpan;

public final class FirstSpanStyle extends HeadingSpan {
    public FirstSpanStyle(int level, int end) {
        super(level, end);
    }
}
