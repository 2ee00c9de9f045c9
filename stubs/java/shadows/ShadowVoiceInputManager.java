// Stand-in for the native voice core's host calls (VoiceInputManager's native methods).
package shadows;

import android.content.Context;
import com.velriria.funaudio.cosyvoice.VoiceInputManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Keeps the host registration, the configuration and the env override the app hands the core. */
@Implements(VoiceInputManager.class)
public class ShadowVoiceInputManager {
    public static Context registeredContext;
    public static String configuredBaseUrl;
    static boolean debugMode;
    /** The core's punctuation mode and polish level as the settings sheets last set them. */
    public static int punctMode = -1;
    public static String polishLevel;

    @Implementation
    protected void nativeRegisterContext(Context context) {
        registeredContext = context;
    }

    @Implementation
    protected boolean nativeInitCore() {
        return registeredContext != null;
    }

    @Implementation
    protected void nativeConfigureFunAudio(String appKey, String baseUrl, int enableStream, String appId,
            String workspaceId, int enableDebug, String appGroupId, String llmBaseUrl) {
        configuredBaseUrl = baseUrl;
        if (enableDebug >= 0) debugMode = enableDebug == 1;
    }

    @Implementation
    protected static void nativeSetEnvOverride(String envOverride) {
        ShadowBuildInfo.envOverride = envOverride == null ? "" : envOverride;
    }

    @Implementation
    protected static void nativeSetDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    @Implementation
    protected static boolean nativeIsDebugMode() {
        return debugMode;
    }

    @Implementation
    protected static void nativeSetPunctMode(int mode) {
        punctMode = mode;
    }

    @Implementation
    protected static void nativeSetPolishLevel(String level) {
        polishLevel = level;
    }

    @Resetter
    public static void reset() {
        registeredContext = null;
        configuredBaseUrl = null;
        debugMode = false;
        punctMode = -1;
        polishLevel = null;
    }
}
