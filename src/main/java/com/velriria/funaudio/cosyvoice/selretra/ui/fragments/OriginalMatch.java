package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

/**
 * Value type for a search hit; equality and hash use all four fields.
 */
public final class OriginalMatch {

    public final int rowIndex;

    public final boolean isTranslation;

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
            // matchTimeMs is boxed and dereferenced here, so a null time throws rather than
            // comparing false.
            if (this.rowIndex == originalMatch.rowIndex && this.isTranslation == originalMatch.isTranslation && this.range.equals(originalMatch.range) && this.matchTimeMs.equals(originalMatch.matchTimeMs)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Also throws on a null matchTimeMs.
        return this.matchTimeMs.hashCode() + ((this.range.hashCode() + ((Integer.hashCode(this.rowIndex) * 31) + Boolean.hashCode(this.isTranslation)) * 31) * 31);
    }

    @Override
    public final String toString() {
        return "OriginalMatch(rowIndex=" + this.rowIndex + ", isTranslation=" + this.isTranslation + ", range=" + this.range + ", matchTimeMs=" + this.matchTimeMs + ")";
    }
}
