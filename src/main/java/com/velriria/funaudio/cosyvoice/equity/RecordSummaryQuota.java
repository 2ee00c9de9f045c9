/*
 * Immutable pair of remaining and total quota counts with value equality, so two snapshots with
 * the same numbers compare equal and hash alike.
 */
package com.velriria.funaudio.cosyvoice.equity;

/**
 * record_summary 配额快照：剩余配额与总配额。
 */
public final class RecordSummaryQuota {

    public final int remaining;
    public final int total;

    public RecordSummaryQuota(int remaining, int total) {
        this.remaining = remaining;
        this.total = total;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordSummaryQuota)) return false;
        RecordSummaryQuota that = (RecordSummaryQuota) o;
        return remaining == that.remaining && total == that.total;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so remaining 3 and total 10 hash to 31*3+10 =
        // 103.
        return 31 * Integer.hashCode(remaining) + Integer.hashCode(total);
    }

    @Override
    public String toString() {
        return "RecordSummaryQuota(remaining=" + remaining
                + ", total=" + total
                + ")";
    }
}
