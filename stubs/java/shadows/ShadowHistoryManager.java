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

    /** The records whose text contains the keyword, ignoring case, newest first. */
    @Implementation
    protected static HistoryManager.Record[] search(String keyword) {
        List<HistoryManager.Record> hits = new ArrayList<>();
        for (HistoryManager.Record r : query(Integer.MAX_VALUE, 0)) {
            if (r.text != null && r.text.toLowerCase().contains(keyword.toLowerCase())) hits.add(r);
        }
        return hits.toArray(new HistoryManager.Record[0]);
    }

    @Implementation
    protected static boolean deleteById(long id) {
        return records.removeIf(r -> r.id == id);
    }

    @Implementation
    protected static int deleteByDateRange(long startTs, long endTs) {
        int before = records.size();
        records.removeIf(r -> r.createdAt >= startTs && r.createdAt <= endTs);
        return before - records.size();
    }

    /** An edit keeps the text it replaces and takes the given status (1: edited). */
    @Implementation
    protected static boolean updateTextAndStatus(long sourceId, String newText, int taskType) {
        for (HistoryManager.Record r : records) {
            if (r.id != sourceId) continue;
            r.lastText = r.text;
            r.text = newText;
            r.itemStatus = taskType;
            return true;
        }
        return false;
    }

    /** Feedback given on a session's record: its reason tags and text. */
    public static final java.util.Map<String, String[]> feedback = new java.util.HashMap<>();

    /** Keeps the feedback on the record of a session; -1 when no record has that session. */
    @Implementation
    protected static int feedback(String sid, String problemType, String feedbackText) {
        for (HistoryManager.Record r : records) {
            if (!r.sessionId.equals(sid)) continue;
            feedback.put(sid, new String[] {problemType, feedbackText});
            return 0;
        }
        return -1;
    }

    /** Rates the record of a session: 1 liked, 0 not; -1 when no record has that session. */
    @Implementation
    protected static int like(String sid, int type) {
        for (HistoryManager.Record r : records) {
            if (!r.sessionId.equals(sid)) continue;
            r.ratings = type;
            return 0;
        }
        return -1;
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
        feedback.clear();
        nextId = 1;
        roundMergeUserEnabled = true;
    }
}
