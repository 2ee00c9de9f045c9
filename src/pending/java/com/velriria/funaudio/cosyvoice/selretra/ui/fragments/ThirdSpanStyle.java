package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import span.SpanStyle;

public final class ThirdSpanStyle extends SpanStyle {
    public ThirdSpanStyle(int level, int end) {
        super(level, end);
    }
}
