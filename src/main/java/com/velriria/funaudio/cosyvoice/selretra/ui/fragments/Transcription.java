/*
 * A value type that wraps a list of paragraphs. Its equality, hash code and string form all come
 * from that list, so two instances are equal exactly when their lists are equal element by
 * element, in order.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import java.util.ArrayList;

public final class Transcription implements TranscriptionBlock {
    /**
     * Stored as given by the constructor. Mutating the list later changes equals and hashCode,
     * which breaks lookups while an instance sits in a hash-based collection.
     */
    public final ArrayList paragraphs;

    public Transcription(ArrayList paragraphs) {
        this.paragraphs = paragraphs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            // A null argument fails this test, so equals(null) returns false.
            if (!(other instanceof Transcription)) {
                return false;
            }
            if (!this.paragraphs.equals(((Transcription) other).paragraphs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.paragraphs.hashCode();
    }

    @Override
    public final String toString() {
        return "Transcription(paragraphs=" + this.paragraphs + ")";
    }
}
