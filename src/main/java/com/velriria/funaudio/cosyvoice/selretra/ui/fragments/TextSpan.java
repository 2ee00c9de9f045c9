/*
 * Immutable character range with field-wise equality and hashCode start*31 + end.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

public final class TextSpan {

    public final int start;

    public final int end;

    public TextSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Half-open: start is included and end excluded, so TextSpan(3,7) contains 3 to 6 but not 7,
     * and a span with end at or before start contains nothing.
     */
    public final boolean contains(int offset) {
        return offset < this.end && this.start <= offset;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TextSpan) {
            TextSpan textSpan = (TextSpan) obj;
            if (this.start == textSpan.start && this.end == textSpan.end) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.end) + (Integer.hashCode(this.start) * 31);
    }

    @Override
    public final String toString() {
        return "TextSpan(start=" + this.start + ", end=" + this.end + ")";
    }
}
