// Stand-in for the native voice core's host calls (VoiceInputManager's native methods).
package shadows;

import android.app.ActivityThread;
import android.content.Context;
import com.velriria.funaudio.cosyvoice.AudioRecordBridge;
import com.velriria.funaudio.cosyvoice.HistoryManager;
import com.velriria.funaudio.cosyvoice.VoiceInputManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Keeps the host registration, the configuration and the env override the app hands the core.
 * Dictation: a recording takes the audio from the app's AudioRecordBridge; on stop, pocketsphinx
 * recognises it, the round is stored in the history (with the recording kept as a wav file) and
 * its words come back as the task's final result, from the recognizer's thread as the native core
 * calls back.
 */
@Implements(VoiceInputManager.class)
public class ShadowVoiceInputManager {
    @RealObject
    VoiceInputManager manager;
    static int taskCount;
    /** The core's recent tasks, as the manager parses them: the newest task id last. */
    static String recentTaskIds = "";
    static volatile boolean recording;
    static AudioRecordBridge bridge;
    static Pocketsphinx recognizer;
    static StringBuilder heard;

    @Implementation
    protected void nativeStartRecording(String contextId, String extInfo, String scenarioId, String contextFlowId,
            String deviceBrand, String inputScene, String sceneId, String voiceEnv, int asrTranslation,
            String asrTranslationTargetLang, String polishLevel, String polishCustomPrompt) {
        bridge = AudioRecordBridge.registeredBridge;
        if (bridge == null) {
            bridge = new AudioRecordBridge(ActivityThread.currentApplication());
            bridge.register();
        }
        StringBuilder words = new StringBuilder();
        heard = words;
        recognizer = new Pocketsphinx((text, startMs, endMs) -> {
            if (!text.isEmpty()) words.append(words.length() > 0 ? " " : "").append(text);
        });
        ShadowAudioRecordBridge.sink = recognizer;
        if (!bridge.startCapture(Pocketsphinx.RATE, 1, 16)) {
            ShadowAudioRecordBridge.sink = null;
            throw new IllegalStateException("microphone unavailable");
        }
        recentTaskIds = " / task_id:voice-" + (++taskCount) + " / ref_id:";
        recording = true;
    }

    @Implementation
    protected boolean nativeIsRecording() {
        return recording;
    }

    /** The task's recording, kept as a wav file under filesDir/voiceinput_audio; null when it cannot be written. */
    static File keepAudio(String taskId, byte[] pcm) {
        File dir = new File(bridge.getContext().getFilesDir(), "voiceinput_audio");
        dir.mkdirs();
        File wav = new File(dir, taskId + ".wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(Pocketsphinx.wavHeader(pcm.length));
            out.write(pcm);
            return wav;
        } catch (IOException e) {
            return null;
        }
    }

    /** The core's local copy of a task's recording: the file kept for it, or null when there is none. */
    @Implementation
    protected static String nativeGetLocalOggPath(String taskId) {
        Context context = ActivityThread.currentApplication();
        File wav = new File(new File(context.getFilesDir(), "voiceinput_audio"), taskId + ".wav");
        return wav.exists() ? wav.getPath() : null;
    }

    @Implementation
    protected static String nativeGetRecentTaskIds() {
        return recentTaskIds;
    }

    /** Stops capture; the words of the whole recording are the task's final result. */
    @Implementation
    protected void nativeStopRecording() {
        if (!recording) return;
        recording = false;
        bridge.stopCapture();
        ShadowAudioRecordBridge.sink = null;
        String taskId = "voice-" + taskCount;
        StringBuilder words = heard;
        VoiceInputManager m = manager;
        Pocketsphinx p = recognizer;
        p.flush();
        p.after(() -> {
            String text = words.toString();
            File audio = keepAudio(taskId, p.audio.toByteArray());
            if (!text.isEmpty()) {
                HistoryManager.Record r = ShadowHistoryManager.addRecord(text, System.currentTimeMillis());
                r.sessionId = taskId;
                r.audioPath = audio == null ? "" : audio.getPath();
            }
            try {
                Method result = VoiceInputManager.class.getDeclaredMethod("onNativeFinalResult", String.class,
                        String.class, int.class);
                result.setAccessible(true);
                result.invoke(m, taskId, text, 0);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Implementation
    protected void nativeCancelRecording() {
        if (!recording) return;
        recording = false;
        bridge.stopCapture();
        ShadowAudioRecordBridge.sink = null;
    }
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
        recentTaskIds = "";
        recording = false;
        recognizer = null;
    }
}
