/*
 * Date header entry for a GroupedItem list, holding a start time in milliseconds and two display
 * flags, with value equality over all three fields.
 */
package app.records;

public final class DateHeaderItem2 extends GroupedItem {
    public final long dateStartMs;
    public final boolean showSpacing;
    public final boolean collapsed;

    public DateHeaderItem2(long dateStartMs, boolean showSpacing, boolean collapsed) {
        this.dateStartMs = dateStartMs;
        this.showSpacing = showSpacing;
        this.collapsed = collapsed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DateHeaderItem2)) {
            return false;
        }
        DateHeaderItem2 dateHeaderItem2 = (DateHeaderItem2) obj;
        return this.dateStartMs == dateHeaderItem2.dateStartMs && this.showSpacing == dateHeaderItem2.showSpacing && this.collapsed == dateHeaderItem2.collapsed;
    }

    @Override
    public final int hashCode() {
        // Adds collapsed's hash to the value b_2.c returns for the scaled dateStartMs hash, the
        // multiplier 31 and showSpacing, so only the three compared fields feed the hash.
        return Boolean.hashCode(this.collapsed) + androidx.window.embedding.b_2.c(Long.hashCode(this.dateStartMs) * 31, 31, this.showSpacing);
    }

    @Override
    public final String toString() {
        return "Header(dateStartMs=" + this.dateStartMs + ", showSpacing=" + this.showSpacing + ", collapsed=" + this.collapsed + ")";
    }
}
