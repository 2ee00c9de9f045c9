// Stand-in for the native core's build information (BuildInfo's native methods).
package shadows;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import com.velriria.funaudio.cosyvoice.BuildInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** This build: production env (unless the voice core was given an override), region cn, the manifest's version. */
@Implements(BuildInfo.class)
public class ShadowBuildInfo {
    static String envOverride = "";

    /** The app's versionName from its manifest. */
    @Implementation
    protected static String nativeGetAppVersion() {
        Context app = ActivityThread.currentApplication();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
