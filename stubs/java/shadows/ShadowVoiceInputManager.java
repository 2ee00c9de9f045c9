// Stand-in for the native voice core's host calls (VoiceInputManager's native methods).
package shadows;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.velriria.funaudio.cosyvoice.AudioRecordBridge;
import com.velriria.funaudio.cosyvoice.HistoryManager;
import com.velriria.funaudio.cosyvoice.VoiceInputManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Keeps the host registration, the configuration and the env override the app hands the core.
 * Dictation: a recording takes the audio from the app's AudioRecordBridge; on stop, pocketsphinx
 * recognises it, the round is stored in the history (with the recording kept as a wav file) and
 * its words come back as the task's final result, from the recognizer's thread as the native core
 * calls back; while it records, the microphone's level as the bridge measures it comes back as the
 * core's volume callback. A test may make the next task fail (a server error, 500); its recording is kept, and
 * so is a recording cancelled for recovery (nativeCancelForRecovery, which answers its task id);
 * a retry of the task (nativeRetryHistoryData) recognises the kept recording, stores the round and
 * answers its words to the history-result listeners (null when there is no recording).
 * Custom dictation styles are kept in memory (id -> name, description) and answered through the
 * callback the app passes, with the server's refusal codes: -3001 empty fields, -3002 duplicate
 * name, -3003 more than three styles.
 * The language model's work is a visible rule on the task's words: polished, the first letter
 * upper-case and a full stop at the end, with the polish style set at the recording's start the
 * style's name before it ("(Formal) One two."); translated (when the recording was started with
 * translation on, or asked for later), the words tagged with the target language ("[en] words");
 * the history record holds the displayed result (polished unless the app selects another type);
 * organized, fillers ("um", "uh") and a word said twice in a row dropped, then
 * polished. Organize and translate answer from another thread, as the server's client does; a test
 * may hold the next organize or translate answer back (it never comes).
 * Voice Q&A (a recording started with the intermediate results on): each recognised segment comes
 * back as the question's intermediate text while it records; on stop the question is done and the
 * answer, computed from it, streams back a word at a time, then whole: the question quoted as a
 * question with its word count ("\"One two three?\" has 3 words."). No history record is kept.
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
    static com.velriria.funaudio.cosyvoice.VolumeListener volume;
    /** The intermediate results are on: the next recording is a Q&A question. */
    static boolean asrIntermediate;
    static boolean qaRecording;
    /** Set by a test: the next stopped recording fails instead of giving its words. */
    public static boolean failNextTask;
    /** The server's error code for that failure (500 a server error, 401 not signed in). */
    public static int failNextCode = 500;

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
        VoiceInputManager qm = manager;
        String qaTask = "voice-" + (taskCount + 1);
        boolean qa = asrIntermediate;
        qaRecording = qa;
        int[] segment = {0};
        recognizer = new Pocketsphinx((text, startMs, endMs) -> {
            if (!text.isEmpty()) words.append(words.length() > 0 ? " " : "").append(text);
            if (qa && !text.isEmpty()) {
                call(qm, "onNativeAsrIntermediate", new Class<?>[] {String.class, int.class, String.class, int.class},
                        qaTask, segment[0]++, (segment[0] > 1 ? " " : "") + text, 1);
            }
        });
        ShadowAudioRecordBridge.sink = recognizer;
        startTranslation = asrTranslation == 1
                ? (asrTranslationTargetLang == null || asrTranslationTargetLang.isEmpty() ? "en" : asrTranslationTargetLang) : null;
        startStyle = polishStyle;
        // The core reports the microphone's level as it records, as the bridge measures it.
        VoiceInputManager m = manager;
        if (volume != null) bridge.removeVolumeCallback(volume);
        volume = level -> call(m, "onNativeVolumeChanged", new Class<?>[] {float.class}, level);
        bridge.addVolumeCallback(volume);
        // A memo the voice session paused holds the capture paused; the voice round takes the microphone.
        if (bridge.isPaused) bridge.stopCapture();
        if (!bridge.startCapture(Pocketsphinx.RATE, 1, 16)) {
            ShadowAudioRecordBridge.sink = null;
            throw new IllegalStateException("microphone unavailable");
        }
        recentTaskIds = "dictation / task_id:voice-" + (++taskCount) + " / ref_id:";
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
        if (volume != null) bridge.removeVolumeCallback(volume);
        ShadowAudioRecordBridge.sink = null;
        String taskId = "voice-" + taskCount;
        StringBuilder words = heard;
        VoiceInputManager m = manager;
        Pocketsphinx p = recognizer;
        p.flush();
        p.after(() -> {
            String text = words.toString();
            File audio = keepAudio(taskId, p.audio.toByteArray());
            // Without the internet the server is not reached (-100); a test may fail the task otherwise.
            int failure = !online() ? -100 : failNextTask ? failNextCode : 0;
            if (failure != 0) {
                failNextTask = false;
                call(m, "onNativeVoiceError", new Class<?>[] {String.class, int.class, String.class},
                        taskId, failure, "Recognition failed");
                return;
            }
            if (qaRecording) {
                call(m, "onNativeAsrDoneResult", new Class<?>[] {String.class, String.class}, taskId, text);
                String answer = answer(text);
                for (String chunk : answer.split("(?<= )")) {
                    call(m, "onNativeQaPartialResult", new Class<?>[] {String.class, String.class}, taskId, chunk);
                }
                call(m, "onNativeQaResult", new Class<?>[] {String.class, String.class}, taskId, answer);
                return;
            }
            taskTexts.put(taskId, text);
            if (startTranslation != null) taskTranslations.put(taskId, startTranslation);
            if (startStyle != null && !startStyle.isEmpty()) taskStyles.put(taskId, startStyle);
            if (!text.isEmpty()) {
                HistoryManager.Record r = ShadowHistoryManager.addRecord(nativeGetAlternativeText(taskId, "polish"), System.currentTimeMillis());
                r.sessionId = taskId;
                r.audioPath = audio == null ? "" : audio.getPath();
                // The core counts the words entered and the time spoken (16 kHz, 16-bit mono) in the usage stats.
                ShadowStatsManager.recordInput(java.time.LocalDate.now(), text.trim().split("\\s+").length, p.audio.size() / 32000);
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

    /** Stops capture offline: the recording is kept as the task's audio, to be recognised by a later retry. */
    @Implementation
    protected void nativeStopRecordingOffline() {
        if (!recording) return;
        recording = false;
        bridge.stopCapture();
        if (volume != null) bridge.removeVolumeCallback(volume);
        ShadowAudioRecordBridge.sink = null;
        keepAudio("voice-" + taskCount, recognizer.audio.toByteArray());
    }

    @Implementation
    protected void nativeSetAsrIntermediateEnabled(int enabled) {
        asrIntermediate = enabled != 0;
    }

    /** The Q&A answer to a question: the question quoted as a question, with its word count. */
    static String answer(String question) {
        String q = polish(question).replaceAll("[.!?。！？]$", "?");
        int count = question.trim().isEmpty() ? 0 : question.trim().split("\\s+").length;
        return "\"" + q + "\" has " + count + (count == 1 ? " word." : " words.");
    }

    /** Whether the device's network reaches the internet, as the core's client needs. */
    static boolean online() {
        ConnectivityManager cm = ActivityThread.currentApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    static void call(VoiceInputManager m, String name, Class<?>[] types, Object... args) {
        try {
            Method method = VoiceInputManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(m, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Recognises the task's kept recording again, off the main thread, as the core answers a retry. */
    @Implementation
    protected static void nativeRetryHistoryData(String taskId) {
        String path = nativeGetLocalOggPath(taskId);
        VoiceInputManager m = VoiceInputManager.getMainHost(ActivityThread.currentApplication());
        new Thread(() -> {
            String text = null;
            try {
                if (path != null && online()) {
                    byte[] wav = java.nio.file.Files.readAllBytes(new File(path).toPath());
                    text = Pocketsphinx.recognize(java.util.Arrays.copyOfRange(wav, 44, wav.length));
                }
            } catch (IOException e) {
                text = null;
            }
            if (text != null && !text.isEmpty()) {
                HistoryManager.Record r = ShadowHistoryManager.addRecord(text, System.currentTimeMillis());
                r.sessionId = taskId;
                r.audioPath = path;
            }
            call(m, "onNativeHistoryDataResult", new Class<?>[] {String.class, String.class, int.class},
                    taskId, text, text == null ? -1 : 0);
        }).start();
    }

    /** The words each task recognised, the source of its alternative results. */
    static final Map<String, String> taskTexts = new java.util.concurrent.ConcurrentHashMap<>();
    /** Set by a test: the next organize (or translate) request gets no answer. */
    public static boolean holdNextOrganize;
    public static boolean holdNextTranslate;

    static String polish(String text) {
        String t = text.trim();
        if (t.isEmpty()) return t;
        t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
        return t.matches(".*[.!?。！？]$") ? t : t + ".";
    }

    static String organize(String text) {
        StringBuilder out = new StringBuilder();
        String last = null;
        for (String w : text.trim().split("\\s+")) {
            String bare = w.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
            if (bare.equals("um") || bare.equals("uh") || bare.equals(last)) continue;
            last = bare;
            out.append(out.length() > 0 ? " " : "").append(w);
        }
        return polish(out.toString());
    }

    /** The translation target and polish style each task was recorded with, and results set later. */
    static final Map<String, String> taskTranslations = new java.util.concurrent.ConcurrentHashMap<>();
    static final Map<String, String> taskStyles = new java.util.concurrent.ConcurrentHashMap<>();
    static final Map<String, String> typedResults = new java.util.concurrent.ConcurrentHashMap<>();
    static String startTranslation;
    static String startStyle;
    static String polishStyle;

    @Implementation
    protected static void nativeSetPolishStyle(String style) {
        polishStyle = style;
    }

    /** A task's result of a type: asr its words, polish computed from them, a translation if it has one. */
    @Implementation
    protected static String nativeGetAlternativeText(String taskId, String type) {
        String text = taskTexts.get(taskId);
        if (text == null) return null;
        if (typedResults.containsKey(taskId + "|" + type)) return typedResults.get(taskId + "|" + type);
        switch (type) {
            case "asr": return text;
            case "polish": {
                String style = taskStyles.get(taskId);
                if (style == null) return polish(text);
                String[] custom = styles.get(style);
                return "(" + (custom != null ? custom[0] : style) + ") " + polish(text);
            }
            case "translation": {
                String lang = taskTranslations.get(taskId);
                return lang == null ? null : "[" + lang + "] " + text;
            }
            default: return null;
        }
    }

    /** The task's history record shows this type's result. */
    @Implementation
    protected static int nativeSelectDisplayedResult(String taskId, String type) {
        String text = nativeGetAlternativeText(taskId, type);
        if (text == null) return -1;
        for (HistoryManager.Record r : ShadowHistoryManager.records) {
            if (taskId.equals(r.sessionId)) r.text = text;
        }
        return 0;
    }

    @Implementation
    protected static int nativeUpdateTypedResult(String taskId, String type, String text, boolean selected) {
        if (!taskTexts.containsKey(taskId)) return -1;
        typedResults.put(taskId + "|" + type, text);
        return selected ? nativeSelectDisplayedResult(taskId, type) : 0;
    }

    @Implementation
    protected static void nativeOrganizeTextAsync(long requestId, String text) {
        if (holdNextOrganize) {
            holdNextOrganize = false;
            return;
        }
        new Thread(() -> call(null, "onNativeOrganizeResult", new Class<?>[] {long.class, int.class, String.class},
                requestId, 0, organize(text))).start();
    }

    @Implementation
    protected static void nativeTranslateAsync(long requestId, String text, String sourceLang, String targetLang) {
        if (holdNextTranslate) {
            holdNextTranslate = false;
            return;
        }
        String tag = targetLang == null || targetLang.isEmpty() ? "en" : targetLang;
        new Thread(() -> call(null, "onNativeTranslateResult", new Class<?>[] {long.class, int.class, String.class},
                requestId, 0, "[" + tag + "] " + text)).start();
    }

    /** Cancels the recording for recovery: its audio is kept under its task id (a retry recognises it), which is answered. */
    @Implementation
    protected void nativeCancelForRecovery(VoiceInputManager.RecordingRecoveryCallback callback) {
        if (!recording) {
            callback.onPrepared(null, -1);
            return;
        }
        nativeStopRecordingOffline();
        callback.onPrepared("voice-" + taskCount, 0);
    }

    @Implementation
    protected void nativeCancelRecording() {
        if (!recording) return;
        recording = false;
        bridge.stopCapture();
        if (volume != null) bridge.removeVolumeCallback(volume);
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

    /** The custom styles: id -> {name, description}, in creation order. */
    public static final Map<String, String[]> styles = new LinkedHashMap<>();
    static int styleCount;

    static void styleResult(VoiceInputManager.DictationStyleCallback callback, int code, String json) {
        try {
            Method result = VoiceInputManager.class.getDeclaredMethod("onNativeDictationStyleResult", Object.class,
                    int.class, String.class);
            result.setAccessible(true);
            result.invoke(null, callback, code, json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int refusal(String id, String name, String description) {
        if (name == null || name.trim().isEmpty() || description == null || description.trim().isEmpty()) return -3001;
        for (Map.Entry<String, String[]> e : styles.entrySet()) {
            if (!e.getKey().equals(id) && e.getValue()[0].equals(name)) return -3002;
        }
        return id == null && styles.size() >= 3 ? -3003 : 0;
    }

    static String idJson(String id) {
        try {
            return new JSONObject().put("styleId", id).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static void nativeAddDictationStyle(String name, String description,
            VoiceInputManager.DictationStyleCallback callback) {
        int code = refusal(null, name, description);
        String id = "style-" + (++styleCount);
        if (code == 0) styles.put(id, new String[] {name, description});
        styleResult(callback, code, code == 0 ? idJson(id) : "{}");
    }

    @Implementation
    protected static void nativeUpdateDictationStyle(String styleId, String name, String description,
            VoiceInputManager.DictationStyleCallback callback) {
        int code = styles.containsKey(styleId) ? refusal(styleId, name, description) : -1;
        if (code == 0) styles.put(styleId, new String[] {name, description});
        styleResult(callback, code, code == 0 ? idJson(styleId) : "{}");
    }

    @Implementation
    protected static void nativeDeleteDictationStyle(String styleId, VoiceInputManager.DictationStyleCallback callback) {
        styleResult(callback, styles.remove(styleId) != null ? 0 : -1, "{}");
    }

    @Implementation
    protected static void nativeGetDictationStyles(int pageNo, int pageSize,
            VoiceInputManager.DictationStyleCallback callback) {
        JSONArray list = new JSONArray();
        int i = 0;
        try {
            for (Map.Entry<String, String[]> e : styles.entrySet()) {
                if (i++ / pageSize != pageNo - 1) continue;
                list.put(new JSONObject().put("styleId", e.getKey()).put("name", e.getValue()[0])
                        .put("description", e.getValue()[1]));
            }
            styleResult(callback, 0, new JSONObject().put("styles", list).toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void reset() {
        styles.clear();
        styleCount = 0;
        registeredContext = null;
        configuredBaseUrl = null;
        debugMode = false;
        punctMode = -1;
        polishLevel = null;
        recentTaskIds = "";
        recording = false;
        asrIntermediate = false;
        qaRecording = false;
        recognizer = null;
        failNextTask = false;
        failNextCode = 500;
        holdNextOrganize = false;
        holdNextTranslate = false;
        taskTexts.clear();
        taskTranslations.clear();
        taskStyles.clear();
        typedResults.clear();
        startTranslation = null;
        startStyle = null;
        polishStyle = null;
    }
}
