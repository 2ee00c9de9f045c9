/*
 * Hands its level and end value unchanged to widget.HeadingSpan and adds nothing.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import widget.HeadingSpan;

public final class ThirdSpanStyle extends HeadingSpan {
    public ThirdSpanStyle(int level, int end) {
        super(level, end);
    }
}
