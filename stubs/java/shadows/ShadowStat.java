// Stand-in for the native statistics store (Stat's native methods).
package shadows;

import com.velriria.funaudio.cosyvoice.Stat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Keeps tracked events until a flush (which answers 0, sent), and the public parameters sent with them. */
@Implements(Stat.class)
public class ShadowStat {
    public static final List<String> pending = new ArrayList<>();
    public static final Map<String, String> publicParams = new LinkedHashMap<>();
    static boolean enabled = true;

    @Implementation
    protected static int nativeTrack(String name, int id, String[] keys, String[] values, int priority) {
        if (!enabled) return -1;
        pending.add(name + "#" + id + " " + Arrays.toString(keys) + "=" + Arrays.toString(values));
        return 0;
    }

    @Implementation
    protected static int nativeFlush(int priority) {
        pending.clear();
        return 0;
    }

    @Implementation
    protected static void nativeSetEnabled(boolean on) {
        enabled = on;
    }

    @Implementation
    protected static void nativeSetPublicParam(String[] keys, String[] values) {
        for (int i = 0; i < keys.length; i++) publicParams.put(keys[i], values[i]);
    }

    @Resetter
    public static void reset() {
        pending.clear();
        publicParams.clear();
        enabled = true;
    }
}
