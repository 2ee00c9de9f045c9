// Stand-in for the native clipboard history store (ClipboardHistoryManager's native methods).
package shadows;

import com.velriria.funaudio.cosyvoice.ClipboardHistoryManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** One list of entries per account uid, newest first; the same content twice answers 2. */
@Implements(ClipboardHistoryManager.class)
public class ShadowClipboardHistoryManager {
    public static final Map<String, List<String[]>> entries = new HashMap<>();
    static String uid = "";
    static long nextId = 1;

    static List<String[]> current() {
        return entries.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    @Implementation
    protected int nativeInit(String dbPath) {
        return 0;
    }

    @Implementation
    protected int nativeSwitchAccount(String newUid) {
        uid = newUid;
        return 0;
    }

    @Implementation
    protected int nativeAdd(String content, long timestampMs) {
        List<String[]> list = current();
        if (!list.isEmpty() && list.get(0)[2].equals(content)) return 2;
        list.add(0, new String[] {String.valueOf(nextId++), String.valueOf(timestampMs), content});
        return 0;
    }

    @Implementation
    protected String[] nativeList(int limit) {
        List<String[]> list = current();
        String[] out = new String[Math.min(limit, list.size())];
        for (int i = 0; i < out.length; i++) out[i] = String.join("\t", list.get(i));
        return out;
    }

    @Implementation
    protected int nativeDelete(long id) {
        return current().removeIf(e -> e[0].equals(String.valueOf(id))) ? 0 : -1;
    }

    @Implementation
    protected int nativeClear() {
        current().clear();
        return 0;
    }

    @Implementation
    protected int nativePurgeAccount(String accountUid) {
        entries.remove(accountUid);
        return 0;
    }

    @Resetter
    public static void reset() {
        entries.clear();
        uid = "";
        nextId = 1;
    }
}
