/*
 * Immutable date header item, a HistoryItem keyed by a start time in milliseconds plus two display
 * flags; equals, hashCode and toString all cover the same three fields, so headers built from
 * equal values compare equal and hash alike.
 */
package app.records;

public final class DateHeaderItem extends HistoryItem {
    public final long dateStartMs;
    public final boolean showSpacing;
    public final boolean collapsed;

    public DateHeaderItem(long dateStartMs, boolean showSpacing, boolean collapsed) {
        this.dateStartMs = dateStartMs;
        this.showSpacing = showSpacing;
        this.collapsed = collapsed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof DateHeaderItem) {
            DateHeaderItem dateHeaderItem = (DateHeaderItem) obj;
            long otherStart = dateHeaderItem.dateStartMs;
            if (this.dateStartMs == otherStart) {
                if (this.showSpacing == dateHeaderItem.showSpacing && this.collapsed == dateHeaderItem.collapsed) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the order dateStartMs, showSpacing, collapsed with multiplier 31,
        // using exactly the fields that equals compares.
        return Boolean.hashCode(this.collapsed) + (Long.hashCode(this.dateStartMs) * 31 + Boolean.hashCode(this.showSpacing)) * 31;
    }

    @Override
    public final String toString() {
        return "Header(title=, dateStartMs=" + this.dateStartMs + ", showSpacing=" + this.showSpacing + ", collapsed=" + this.collapsed + ")";
    }
}
