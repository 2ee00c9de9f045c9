/*
 * Forwards a level and an end value unchanged to widget.HeadingSpan, with nothing added.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import widget.HeadingSpan;

public final class SecondSpanStyle extends HeadingSpan {
    public SecondSpanStyle(int level, int end) {
        super(level, end);
    }
}
