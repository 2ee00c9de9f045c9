// Stand-in for the native hot word store (HotwordManager's native methods).
package shadows;

import com.velriria.funaudio.cosyvoice.HotwordManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps the hot words in memory, newest first. Rules: a word already in the list is rejected with
 * status 1; manual words beyond {@link #MANUAL_LIMIT} are rejected with status 4 (counted in
 * rejectedByLimit); automatic words beyond {@link #AUTO_LIMIT} with status 6. An auto report adds
 * the words of the corrected text that are not in the original text, and answers them first, then
 * those of them already stored. The limits are fixed: with no
 * membership nothing raises them, and maxLimitReached stays false (sharing could still raise them).
 * Every call answers with rc 0 on the calling thread (callers resume a continuation, any thread).
 */
@Implements(HotwordManager.class)
public class ShadowHotwordManager {
    public static final int MANUAL_LIMIT = 20;
    public static final int AUTO_LIMIT = 20;

    static final List<HotwordManager.HotwordEntry> entries = new ArrayList<>();
    static int nextId = 1;
    static boolean autoEnabled = true;

    @Implementation
    protected static synchronized int addHotwordsAsync(String[] hotwords, HotwordManager.OperationCallback cb) {
        List<HotwordManager.InvalidHotwordEntry> invalid = new ArrayList<>();
        int rejectedByLimit = 0;
        for (int i = 0; i < hotwords.length; i++) {
            String word = hotwords[i].trim();
            if (indexOfWord(word) >= 0) {
                invalid.add(new HotwordManager.InvalidHotwordEntry(i, 1));
            } else if (count("manual") >= MANUAL_LIMIT) {
                invalid.add(new HotwordManager.InvalidHotwordEntry(i, 4));
                rejectedByLimit++;
            } else {
                entries.add(0, new HotwordManager.HotwordEntry("hw" + nextId++, word, 0, "manual"));
            }
        }
        cb.onResult(0, new HotwordManager.HotwordOperationResult(
                invalid.toArray(new HotwordManager.InvalidHotwordEntry[0])), quotaSet(rejectedByLimit));
        return 0;
    }

    @Implementation
    protected static synchronized int updateHotwordAsync(String id, String newWord, HotwordManager.OperationCallback cb) {
        HotwordManager.HotwordEntry entry = find(id);
        if (entry == null) {
            cb.onResult(-1, null, quotaSet(0));
            return 0;
        }
        String word = newWord.trim();
        int same = indexOfWord(word);
        HotwordManager.InvalidHotwordEntry[] invalid = new HotwordManager.InvalidHotwordEntry[0];
        if (same >= 0 && entries.get(same) != entry) {
            invalid = new HotwordManager.InvalidHotwordEntry[] {new HotwordManager.InvalidHotwordEntry(0, 1)};
        } else {
            entry.word = word;
        }
        cb.onResult(0, new HotwordManager.HotwordOperationResult(invalid), quotaSet(0));
        return 0;
    }

    @Implementation
    protected static synchronized int deleteHotwordsAsync(String[] ids, HotwordManager.DeleteCallback cb) {
        List<String> gone = Arrays.asList(ids);
        entries.removeIf(e -> gone.contains(e.id));
        cb.onResult(0);
        return 0;
    }

    /** "all" lists every entry; any other label lists the entries of that type. */
    @Implementation
    protected static synchronized int getHotwordsAsync(String lang, HotwordManager.HotwordsCallback cb) {
        List<HotwordManager.HotwordEntry> out = new ArrayList<>();
        for (HotwordManager.HotwordEntry e : entries) {
            if ("all".equals(lang) || e.type.equals(lang)) {
                out.add(new HotwordManager.HotwordEntry(e.id, e.word, e.hitCount, e.type));
            }
        }
        cb.onResult(0, out.toArray(new HotwordManager.HotwordEntry[0]), quotaSet(0));
        return 0;
    }

    @Implementation
    protected static synchronized void setAutoHotwordUserEnabled(boolean enabled) {
        autoEnabled = enabled;
    }

    @Implementation
    protected static synchronized boolean isAutoHotwordUserEnabled() {
        return autoEnabled;
    }

    @Implementation
    protected static synchronized int reportAutoHotwordAsync(String originalText, String lang,
            String correctedText, HotwordManager.AutoHotwordCallback cb) {
        List<String> before = Arrays.asList(originalText.trim().split("\\s+"));
        List<HotwordManager.AutoHotwordEntry> added = new ArrayList<>();
        List<HotwordManager.AutoHotwordEntry> existing = new ArrayList<>();
        List<HotwordManager.AutoHotwordFailedEntry> failed = new ArrayList<>();
        for (String word : correctedText.trim().split("\\s+")) {
            if (!autoEnabled || word.isEmpty() || before.contains(word)) continue;
            int at = indexOfWord(word);
            if (at >= 0) {
                existing.add(new HotwordManager.AutoHotwordEntry(entries.get(at).id, word));
                continue;
            }
            if (count("automatic") >= AUTO_LIMIT) {
                failed.add(new HotwordManager.AutoHotwordFailedEntry(word, 6));
                continue;
            }
            HotwordManager.HotwordEntry entry = new HotwordManager.HotwordEntry("hw" + nextId++, word, 0, "automatic");
            entries.add(0, entry);
            added.add(new HotwordManager.AutoHotwordEntry(entry.id, word));
        }
        cb.onResult(0, added.toArray(new HotwordManager.AutoHotwordEntry[0]), existing.toArray(new HotwordManager.AutoHotwordEntry[0]),
                failed.toArray(new HotwordManager.AutoHotwordFailedEntry[0]), quota("automatic", AUTO_LIMIT, 0));
        return 0;
    }

    static HotwordManager.HotwordQuotaSet quotaSet(int rejectedByLimit) {
        return new HotwordManager.HotwordQuotaSet(quota("manual", MANUAL_LIMIT, rejectedByLimit), true,
                quota("automatic", AUTO_LIMIT, 0), true);
    }

    static HotwordManager.HotwordQuota quota(String type, int limit, int rejectedByLimit) {
        return new HotwordManager.HotwordQuota(count(type), limit, false, rejectedByLimit);
    }

    static int count(String type) {
        int n = 0;
        for (HotwordManager.HotwordEntry e : entries) if (e.type.equals(type)) n++;
        return n;
    }

    static int indexOfWord(String word) {
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).word.equals(word)) return i;
        return -1;
    }

    static HotwordManager.HotwordEntry find(String id) {
        for (HotwordManager.HotwordEntry e : entries) if (e.id.equals(id)) return e;
        return null;
    }

    @Resetter
    public static synchronized void reset() {
        entries.clear();
        nextId = 1;
        autoEnabled = true;
    }
}
