/*
 * Immutable value type for a dated review card with a status, record and summary counts and an
 * item list. Equality compares field by field, and the hash is consistent with it.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.List;

public final class ReviewCard {
    public final String date;
    public final int status;
    public final int recordCount;
    public final int summaryCount;
    public final List<ReviewItem> items;

    public ReviewCard(String date, int status, int recordCount, int summaryCount, List<ReviewItem> items) {
        this.date = date;
        this.status = status;
        this.recordCount = recordCount;
        this.summaryCount = summaryCount;
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null.
        if (!(o instanceof ReviewCard)) return false;
        ReviewCard other = (ReviewCard) o;
        // date and items are dereferenced without null checks, so both must be non-null for equals
        // and hashCode to work.
        return date.equals(other.date) &&
               status == other.status &&
               recordCount == other.recordCount &&
               summaryCount == other.summaryCount &&
               items.equals(other.items);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination over the same five fields that equals compares,
        // in the same order.
        int result = date.hashCode();
        result = 31 * result + status;
        result = 31 * result + recordCount;
        result = 31 * result + summaryCount;
        result = 31 * result + items.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ReviewCard(date=" + date + ", status=" + status + ", recordCount=" + recordCount +
                ", summaryCount=" + summaryCount + ", items=" + items + ")";
    }
}
