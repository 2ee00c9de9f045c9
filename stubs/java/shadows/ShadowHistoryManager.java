// Stand-in for the native history store (HistoryManager's native methods).
package shadows;

import com.velriria.funaudio.cosyvoice.HistoryManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Keeps the dictation records (pages are read back newest first) and the user's round-merge switch. */
@Implements(HistoryManager.class)
public class ShadowHistoryManager {
    static final List<HistoryManager.Record> records = new ArrayList<>();
    static long nextId = 1;
    static boolean roundMergeUserEnabled = true;

    /** For tests: stores a dictation result as the keyboard would. */
    public static HistoryManager.Record addRecord(String text, long createdAt) {
        long id = nextId++;
        HistoryManager.Record r = new HistoryManager.Record(id, "sid-" + id, text, createdAt);
        records.add(r);
        return r;
    }

    /** Records with createdAt in [startMs, endMs), oldest first. */
    static List<HistoryManager.Record> between(long startMs, long endMs) {
        List<HistoryManager.Record> out = new ArrayList<>();
        for (HistoryManager.Record r : records) {
            if (r.createdAt >= startMs && r.createdAt < endMs) out.add(r);
        }
        return out;
    }

    @Implementation
    protected static HistoryManager.Record[] query(int limit, int offset) {
        List<HistoryManager.Record> sorted = new ArrayList<>(records);
        sorted.sort((a, b) -> a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt) : Long.compare(b.id, a.id));
        int from = Math.min(Math.max(offset, 0), sorted.size());
        int to = Math.min(from + Math.max(limit, 0), sorted.size());
        return sorted.subList(from, to).toArray(new HistoryManager.Record[0]);
    }

    @Implementation
    public static void setHistoryRoundMergeUserEnabled(boolean enabled) {
        roundMergeUserEnabled = enabled;
    }

    @Implementation
    public static boolean isHistoryRoundMergeUserEnabled() {
        return roundMergeUserEnabled;
    }

    @Resetter
    public static void reset() {
        records.clear();
        nextId = 1;
        roundMergeUserEnabled = true;
    }
}
