// Stand-in for the voice core's app-config fetch (AppConfigManager's native method): no config server here.
package shadows;

import com.velriria.funaudio.cosyvoice.AppConfigManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The config server cannot be reached from this build, so every fetch fails with rc -1. */
@Implements(AppConfigManager.class)
public class ShadowAppConfigManager {
    @Implementation
    protected static void nativeGetAppConfigAsync(String platform, AppConfigManager.AppConfigCallback callback) {
        callback.onResult(-1, null);
    }
}
