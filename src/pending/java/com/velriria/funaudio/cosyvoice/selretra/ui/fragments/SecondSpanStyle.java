package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import span.SpanStyle;

public final class SecondSpanStyle extends SpanStyle {
    public SecondSpanStyle(int level, int end) {
        super(level, end);
    }
}
