/*
 * Immutable holder for a single int index, set once at construction.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

public final class SentenceIndex {

    public final int index;

    public SentenceIndex(int index) {
        this.index = index;
    }
}
