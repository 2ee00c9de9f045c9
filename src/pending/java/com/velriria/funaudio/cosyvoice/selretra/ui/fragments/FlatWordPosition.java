/*
 * Value object naming a word by sentence index and word index along with its start time, with
 * equals, hashCode and toString over all three fields.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

public final class FlatWordPosition {

    public final int sentenceIndex;

    public final int wordIndex;

    public final long startMs;

    /**
     * Takes startMs first although it is declared last, so argument order must follow this
     * constructor, not the field list.
     */
    public FlatWordPosition(long startMs, int sentenceIndex, int wordIndex) {
        this.sentenceIndex = sentenceIndex;
        this.wordIndex = wordIndex;
        this.startMs = startMs;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.startMs) + androidx.window.embedding.b_2.a(this.wordIndex, Integer.hashCode(this.sentenceIndex) * 31, 31);
    }

    @Override
    public final String toString() {
        return androidx.window.embedding.b_2.j(new StringBuilder("Flat(si=").append(this.sentenceIndex).append(", wi=").append(this.wordIndex).append(", startMs="), ")", this.startMs);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FlatWordPosition)) {
            return false;
        }
        FlatWordPosition flatWordPosition = (FlatWordPosition) obj;
        // Two positions with the same indexes but different start times are unequal.
        return this.sentenceIndex == flatWordPosition.sentenceIndex && this.wordIndex == flatWordPosition.wordIndex && this.startMs == flatWordPosition.startMs;
    }
}
