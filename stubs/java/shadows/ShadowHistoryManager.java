// Stand-in for the native history store (HistoryManager's native methods): only the round-merge switch.
package shadows;

import com.velriria.funaudio.cosyvoice.HistoryManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Keeps the user's round-merge switch (on until the user turns it off). */
@Implements(HistoryManager.class)
public class ShadowHistoryManager {
    static boolean roundMergeUserEnabled = true;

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
        roundMergeUserEnabled = true;
    }
}
