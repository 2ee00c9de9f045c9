package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import span.SizedSpan;

public final class CountedItem extends SizedSpan {
    public CountedItem(int size) {
        super(size);
    }
}
