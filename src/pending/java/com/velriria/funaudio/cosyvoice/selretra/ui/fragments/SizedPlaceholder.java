package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import lists.SizedItem;

public final class SizedPlaceholder extends SizedItem {
    public SizedPlaceholder(int size) {
        super(size);
    }
}
