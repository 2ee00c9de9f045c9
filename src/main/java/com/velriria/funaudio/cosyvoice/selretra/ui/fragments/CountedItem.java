/*
 * A DividerSpan subclass that adds nothing and passes its size straight to the parent.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import widget.DividerSpan;

public final class CountedItem extends DividerSpan {
    public CountedItem(int size) {
        super(size);
    }
}
