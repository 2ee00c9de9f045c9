// Stand-in for the native hot-word store (HotwordManager's native methods): only the auto hot-word switch.
package shadows;

import com.velriria.funaudio.cosyvoice.HotwordManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Keeps the user's auto hot-word switch (on until the user turns it off). */
@Implements(HotwordManager.class)
public class ShadowHotwordManager {
    static boolean autoHotwordUserEnabled = true;

    @Implementation
    public static void setAutoHotwordUserEnabled(boolean enabled) {
        autoHotwordUserEnabled = enabled;
    }

    @Implementation
    public static boolean isAutoHotwordUserEnabled() {
        return autoHotwordUserEnabled;
    }

    @Resetter
    public static void reset() {
        autoHotwordUserEnabled = true;
    }
}
