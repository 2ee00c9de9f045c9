// Stand-in for the native co-creation store (CoCreationManager's native methods).
package shadows;

import com.velriria.funaudio.cosyvoice.CoCreationManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Keeps the two co-creation permissions and answers with them; active days come from usage pings. */
@Implements(CoCreationManager.class)
public class ShadowCoCreationManager {
    static boolean dictationAudio;
    static boolean recordAudio;

    private static String json() {
        return "{\"permissions\":{\"dictationAudio\":" + dictationAudio + ",\"recordAudio\":" + recordAudio + "}}";
    }

    @Implementation
    protected static int nativeCountActiveDays() {
        return ShadowStatsManager.pingDays.size();
    }

    @Implementation
    protected static int nativeGetPermissionsAsync(CoCreationManager.PermissionsCallback callback) {
        callback.onResult(0, json());
        return 0;
    }

    @Implementation
    protected static int nativeUpdatePermissionsAsync(boolean dictation, boolean record, String source, String extra,
            CoCreationManager.PermissionsCallback callback) {
        dictationAudio = dictation;
        recordAudio = record;
        callback.onResult(0, json());
        return 0;
    }

    @Resetter
    public static void reset() {
        dictationAudio = false;
        recordAudio = false;
    }
}
