/*
 * Comparator whose ordering and element types are fixed by kind at construction. Elements of
 * another type throw ClassCastException. Kinds 0, 6, 9, 12, 13 and 14 sort in descending order;
 * kind 0 gets this by swapping the arguments. Kinds 8 and 16 add their own rules for nulls and
 * priority.
 */
package app.tasks;

import android.view.View;

import androidx.core.view.I_2;
import androidx.core.view.Q_2;

import anet.channel.flow.DayFlowStat;
import anet.channel.flow.SingleFlowStat;

import app.dialog.ConfigEntry;
import app.input.CacheEntry;
import app.network.util.NetworkUtils;

import com.velriria.funaudio.cosyvoice.AttentionRow;
import com.velriria.funaudio.cosyvoice.DailyReviewApi;
import com.uc.webview.export.internal.setup.G_2;

import java.io.File;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

public final class SortComparator implements Comparator {
    // Selects which of the comparisons below this instance performs.
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                // Longer keys come first; for keys "ab" and "abcd", the "abcd" entry sorts ahead.
                return NetworkUtils.compareValues(((String)((Map.Entry)obj2).getKey()).length(), ((String)((Map.Entry)obj).getKey()).length());
            case 1:
                return ((ConfigEntry)obj).count - ((ConfigEntry)obj2).count;
            case 2:
                return Integer.compare(((anet.channel.strategy.c_2)obj).j(), ((anet.channel.strategy.c_2)obj2).j());
            case 3:
                // Double.compare places NaN after all other values and -0.0 before 0.0.
                return Double.compare(((DayFlowStat)((Map.Entry)obj).getValue()).a.i, ((DayFlowStat)((Map.Entry)obj2).getValue()).a.i);
            case 4:
                return Double.compare(((SingleFlowStat)((Map.Entry)obj).getValue()).b.i, ((SingleFlowStat)((Map.Entry)obj2).getValue()).b.i);
            case 5:
                return ((entries.SizeEntry)obj).size - ((entries.SizeEntry)obj2).size;
            case 6:
                WeakHashMap weakHashMap = Q_2.a;
                float fG = I_2.g((View)obj);
                float fG2 = I_2.g((View)obj2);
                // Larger values come first. Equal values, and any comparison with NaN, return 0.
                return fG > fG2 ? -1 : (fG < fG2 ? 1 : 0);
            case 7:
                return ((String)obj).compareTo((String)obj2);
            case 8:
                Map.Entry entry = (Map.Entry)obj;
                Map.Entry entry2 = (Map.Entry)obj2;
                CacheEntry cacheEntry = (CacheEntry)entry.getValue();
                CacheEntry cacheEntry2 = (CacheEntry)entry2.getValue();
                // If either value is null the result is 1. Otherwise older timestamps come first,
                // so timestamps 5 and 9 give -1.
                if (cacheEntry == null || cacheEntry2 == null) {
                    return 1;
                }
                long j = cacheEntry.timestamp;
                long j2 = cacheEntry2.timestamp;
                return j > j2 ? 1 : (j < j2 ? -1 : 0);
            case 9:
                // Newest file first. File.lastModified returns 0 for a missing file, so missing
                // files sort last.
                return Long.compare(((File)obj2).lastModified(), ((File)obj).lastModified());
            case 10:
                // Views with a smaller top edge come first.
                return ((View)obj).getTop() - ((View)obj2).getTop();
            case 11:
                return ((String)obj).compareTo((String)obj2);
            case 12:
                return NetworkUtils.compareValues(DailyReviewApi.dateKeyOf((AttentionRow)obj2), DailyReviewApi.dateKeyOf((AttentionRow)obj));
            case 13:
                // Rows selected most recently come first.
                return NetworkUtils.compareValues(((AttentionRow)obj2).selectedAtMs, ((AttentionRow)obj).selectedAtMs);
            case 14:
                // Newest file first, using only the sign of the long difference. For example,
                // times 100 for obj and 250 for obj2 give 150 and return 1, so obj2 sorts ahead.
                long j3 = new File((String)((G_2)obj2).g.first).lastModified() - new File((String)((G_2)obj).g.first).lastModified();
                return j3 > 0 ? 1 : (j3 == 0 ? 0 : -1);
            case 15:
                return ((recycler.RankEntry)obj).rank - ((recycler.RankEntry)obj2).rank;
            case 16:
                recycler.RecyclerEntry recyclerEntry = (recycler.RecyclerEntry)obj;
                recycler.RecyclerEntry recyclerEntry2 = (recycler.RecyclerEntry)obj2;
                boolean z = recyclerEntry.recyclerView == null;
                boolean z2 = recyclerEntry2.recyclerView == null;
                if (z != z2) {
                    // Entries without a RecyclerView go after those with one.
                    return z ? 1 : -1;
                }
                boolean z3 = recyclerEntry.priority;
                if (z3 != recyclerEntry2.priority) {
                    return z3 ? -1 : 1;
                }
                // After the priority check, higher weight comes first, then smaller distance.
                // Weights 3 and 5 give 2, which puts the weight-5 entry ahead.
                int i = recyclerEntry2.weight - recyclerEntry.weight;
                return i != 0 ? i : recyclerEntry.distance - recyclerEntry2.distance;
            default:
                // Any other kind sorts int arrays by their first element, ascending. An empty
                // array throws.
                return ((int[])obj)[0] - ((int[])obj2)[0];
        }
    }
}
