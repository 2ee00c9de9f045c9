package app.tasks;

import com.velriria.funaudio.cosyvoice.AttentionRow;
import com.velriria.funaudio.cosyvoice.DailyReviewApi;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Several comparators share this class, and kind decides which element types compare may be
 * handed.
 * (Build copy: only kind 12, the attention list's day order; the other kinds compare SDK internals
 * and stay in the full file in src/pending.)
 */
public final class SortComparator implements Comparator {
    // Selects which of the comparisons below this instance performs.
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (kind) {
            default:
                // Reversed arguments put later date keys first.
                return ComparisonsKt.compareValues(DailyReviewApi.dateKeyOf((AttentionRow)obj2), DailyReviewApi.dateKeyOf((AttentionRow)obj));
        }
    }
}
