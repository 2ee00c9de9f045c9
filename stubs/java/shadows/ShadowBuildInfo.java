// Stand-in for the native core's build information (BuildInfo's native methods).
package shadows;

import com.velriria.funaudio.cosyvoice.BuildInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** This build: production env (unless the voice core was given an override), region cn, version 1.0.0. */
@Implements(BuildInfo.class)
public class ShadowBuildInfo {
    static String envOverride = "";

    @Implementation
    protected static String nativeGetAppVersion() {
        return "1.0.0";
    }

    @Implementation
    protected static String nativeGetRegion() {
        return "cn";
    }

    @Implementation
    protected static String nativeGetEnv() {
        return envOverride.isEmpty() ? "production" : envOverride;
    }

    @Implementation
    protected static String nativeGetTtid() {
        return "android_" + nativeGetEnv() + "_" + nativeGetAppVersion();
    }

    @Resetter
    public static void reset() {
        envOverride = "";
    }
}
