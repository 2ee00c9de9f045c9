package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import span.SpanStyle;

public final class FirstSpanStyle extends SpanStyle {
    public FirstSpanStyle(int level, int end) {
        super(level, end);
    }
}
