/*
 * Immutable value holder for one week's statistics, with equals, hashCode and toString over all
 * nine fields in the style of a data class. The fields are final, but the constructor stores the
 * two ArrayLists by reference, so changes the caller makes to them later show through here.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.ArrayList;

public final class WeeklySummary {

    public final String startDate;

    public final String endDate;

    public final int wordCount;

    public final int recordCount;

    public final int starredCount;

    /**
     * Raw lists whose element types are unchecked; equals compares them element by element, in
     * order.
     */
    public final ArrayList daily;

    public final ArrayList topTags;

    public final boolean eligible;

    public final WeeklyFunSummary funSummary;

    public WeeklySummary(String startDate, String endDate, int wordCount, int recordCount, int starredCount,
            ArrayList daily, ArrayList topTags, boolean eligible, WeeklyFunSummary funSummary) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.wordCount = wordCount;
        this.recordCount = recordCount;
        this.starredCount = starredCount;
        this.daily = daily;
        this.topTags = topTags;
        this.eligible = eligible;
        this.funSummary = funSummary;
    }

    @Override
    public final boolean equals(Object o) {
        // Identity returns true at once; otherwise every field must match. A null field in this
        // object throws NullPointerException, while a null field only in the other object just
        // yields false.
        if (this != o) {
            if (o instanceof WeeklySummary) {
                WeeklySummary other = (WeeklySummary) o;
                String otherStartDate = other.startDate;
                if (this.startDate.equals(otherStartDate) && endDate.equals(other.endDate)
                        && wordCount == other.wordCount && recordCount == other.recordCount
                        && starredCount == other.starredCount && daily.equals(other.daily)
                        && topTags.equals(other.topTags) && eligible == other.eligible
                        && funSummary.equals(other.funSummary)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the standard multiply-by-31 fold in field order. For example, a start hash of 1 and
        // an end hash of 2 give (1*31+2)*31 = 1023 before wordCount is added. It covers the same
        // fields as equals, so equal objects hash alike.
        int withEndDate = (this.startDate.hashCode() * 31 + this.endDate.hashCode()) * 31;
        int withWordCount = (withEndDate + Integer.hashCode(this.wordCount)) * 31;
        int withRecordCount = (withWordCount + Integer.hashCode(recordCount)) * 31;
        int withStarredCount = (withRecordCount + Integer.hashCode(starredCount)) * 31;
        int withDaily = (daily.hashCode() + withStarredCount) * 31;
        // topTags and eligible are folded in on one line, and funSummary is added last with no
        // further multiply.
        int withEligible = ((topTags.hashCode() + withDaily) * 31 + Boolean.hashCode(eligible)) * 31;
        return this.funSummary.hashCode() + withEligible;
    }

    @Override
    public final String toString() {
        return "WeeklySummary(startDate=" + startDate + ", endDate=" + endDate + ", wordCount=" + wordCount
                + ", recordCount=" + recordCount + ", starredCount=" + starredCount + ", daily=" + daily
                + ", topTags=" + topTags + ", eligible=" + eligible + ", funSummary=" + funSummary + ")";
    }
}
