/*
 * Value object for one search hit: the row it sits in, whether it lies in the translation, its
 * character span and an optional time, with field-wise equals, hashCode and toString.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

public final class OriginalMatch {

    public final int rowIndex;

    public final boolean isTranslation;

    /**
     * Must not be null, since equals and hashCode call methods on it.
     */
    public final TextSpan range;

    public final Long matchTimeMs;

    public OriginalMatch(int rowIndex, boolean isTranslation, TextSpan range, Long matchTimeMs) {
        this.rowIndex = rowIndex;
        this.isTranslation = isTranslation;
        this.range = range;
        this.matchTimeMs = matchTimeMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof OriginalMatch) {
            OriginalMatch originalMatch = (OriginalMatch) obj;
            // matchTimeMs is boxed and may be null, so it is compared null-safely.
            if (this.rowIndex == originalMatch.rowIndex && this.isTranslation == originalMatch.isTranslation && this.range.equals(originalMatch.range) && java.util.Objects.equals(this.matchTimeMs, originalMatch.matchTimeMs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds fields as ((rowIndex*31 + flag)*31 + range)*31 + time: rowIndex 2, false (1237),
     * TextSpan(0,5) with hash 5 and a null time give 1248494.
     */
    @Override
    public final int hashCode() {
        // A null matchTimeMs hashes as 0.
        return java.util.Objects.hashCode(this.matchTimeMs) + ((this.range.hashCode() + ((Integer.hashCode(this.rowIndex) * 31) + Boolean.hashCode(this.isTranslation)) * 31) * 31);
    }

    @Override
    public final String toString() {
        return "OriginalMatch(rowIndex=" + this.rowIndex + ", isTranslation=" + this.isTranslation + ", range=" + this.range + ", matchTimeMs=" + this.matchTimeMs + ")";
    }
}
