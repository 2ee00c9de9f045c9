// Stand-in for the memo engine of the native core (SelreTraEngine's native calls): the speech
// client of the server and the record store. Audio comes from the app's AudioRecordBridge, each
// paragraph is recognised by pocketsphinx, and records are kept here in memory.
package shadows;

import android.app.ActivityThread;
import com.velriria.funaudio.cosyvoice.AudioRecordBridge;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Core states as the service reads them: 0 idle, 1 connecting / resuming, 3 recording, 4 paused,
 * 5 stopping. Callbacks come on the caller's thread for control calls and on the recogniser's
 * thread for speech.
 */
@Implements(SelreTraEngine.class)
public class ShadowSelreTraEngine {
    /** A stored memo record. */
    public static final class Record {
        public String id;
        public String title;
        public long createdAtMs;
        public long durationSeconds;
        public String audioFile = "";
        public final List<String> paragraphs = new ArrayList<>();
        /** Markers: id, text, start ms, end ms. */
        public final Map<String, Object[]> markers = new LinkedHashMap<>();
        public String summary = "";
        public final List<Todo> todos = new ArrayList<>();
        /** 1 a recorded memo, 2 an uploaded file (query types are masks of these). */
        public int sourceType = 1;
        /** 2 done, 1 still processing. */
        public int status = 2;
        /** The summary's feedback (1 like, -1 dislike, 0 none) and its like. */
        public int feedbackState;
        public boolean liked;
        /** Unlocked with the membership's summary quota. */
        public boolean summaryUnlocked;
        /** The language its detail is translated into ("" none) and how the translation shows. */
        public String translationLanguage = "";
        public int translationDisplayMode;
    }

    /** A record's todo: status 2 done, else open; type 0 generated, else written by the user. */
    public static final class Todo {
        public String id;
        public String name;
        public int status;
        public int type;
        public long createdAtMs;
        public long completedAtMs;
        public long updatedAtMs;

        public Todo(String id, String name, long createdAtMs) {
            this.id = id;
            this.name = name;
            this.createdAtMs = this.updatedAtMs = createdAtMs;
        }
    }

    /**
     * The membership's summary unlocks left: none, as for an unpaid account; only a test's own
     * call may give some.
     */
    public static int summaryUnlockQuota;

    public static final Map<String, Record> records = new LinkedHashMap<>();
    public static String sourceLanguage = "";
    public static String targetLanguage = "";
    static SelreTraEngine.NativeRecordingCallback callback;
    public static Record current;
    static Pocketsphinx recognizer;
    static AudioRecordBridge bridge;
    static int state;
    static int sentenceIndex;

    @Implementation
    protected static boolean nativeConfigure(String appKey, String token, String audioFormat, int sampleRate,
            String source, String target) {
        sourceLanguage = source;
        targetLanguage = target;
        return true;
    }

    @Implementation
    protected static void nativeSwitchLanguage(String source, String target) {
        nativeConfigure("", "", "", 0, source, target);
    }

    @Implementation
    protected static void nativeSetRecordingCallback(SelreTraEngine.NativeRecordingCallback cb) {
        callback = cb;
    }

    @Implementation
    protected static int nativeGetState() {
        return state;
    }

    @Implementation
    protected static boolean nativeStartRecording(String title) {
        // The app registers its bridge at launch; a screen started on its own gets one here.
        bridge = AudioRecordBridge.registeredBridge;
        if (bridge == null) {
            bridge = new AudioRecordBridge(ActivityThread.currentApplication());
            bridge.register();
        }
        Record r = new Record();
        r.id = "memo-" + (records.size() + 1);
        r.createdAtMs = System.currentTimeMillis();
        r.title = title.isEmpty() ? "Memo " + (records.size() + 1) : title;
        // The store holds the record from its creation, still processing while it is captured.
        r.status = 1;
        records.put(r.id, r);
        current = r;
        sentenceIndex = 0;
        recognizer = new Pocketsphinx(ShadowSelreTraEngine::onParagraph);
        setState(1);
        callback.onRecordCreated(r.id, r.createdAtMs);
        ShadowAudioRecordBridge.sink = recognizer;
        if (!bridge.startCapture(Pocketsphinx.RATE, 1, 16)) {
            ShadowAudioRecordBridge.sink = null;
            state = 0;
            records.remove(r.id);
            callback.onError(1, -5, "microphone unavailable");
            return false;
        }
        setState(3);
        return true;
    }

    /** Pause: capture stops and the paragraph so far is recognised. */
    @Implementation
    protected static void nativeStopRecording() {
        if (state != 3) return;
        bridge.pauseCapture();
        recognizer.flush();
        setState(4);
    }

    @Implementation
    protected static boolean nativeResumeRecording(String recordId) {
        if (state != 4 || !current.id.equals(recordId)) return false;
        setState(1);
        // A voice round may have taken the microphone meanwhile; the memo takes it back.
        ShadowAudioRecordBridge.sink = recognizer;
        bridge.startCapture(Pocketsphinx.RATE, 1, 16);
        bridge.resumeCapture();
        callback.onRecordResumed(recordId);
        setState(3);
        return true;
    }

    /**
     * Stops capture, recognises the last paragraph, then stores the record with its audio and the
     * summary and todos computed from the transcript; the summary callbacks follow.
     */
    @Implementation
    protected static boolean nativeFinishRecording(String recordId) {
        Record r = current;
        if (r == null || !r.id.equals(recordId)) return false;
        bridge.stopCapture();
        ShadowAudioRecordBridge.sink = null;
        setState(5);
        Pocketsphinx p = recognizer;
        p.flush();
        p.after(() -> {
            byte[] pcm = p.audio.toByteArray();
            r.durationSeconds = pcm.length / 2 / Pocketsphinx.RATE;
            File dir = new File(bridge.getContext().getFilesDir(), "opus");
            dir.mkdirs();
            File wav = new File(dir, r.id + ".wav");
            try (FileOutputStream out = new FileOutputStream(wav)) {
                out.write(Pocketsphinx.wavHeader(pcm.length));
                out.write(pcm);
                r.audioFile = wav.getPath();
            } catch (IOException e) {
                r.audioFile = "";
            }
            summarize(r);
            r.status = 2;
            // The record's event stream tells a listening list its summary is done.
            SelreTraEngine.SummaryDoneListener done = summaryDoneListener;
            if (done != null) done.onSummaryDone(r.id);
            SelreTraEngine.NativeRecordingCallback cb = callback;
            if (cb == null) return;
            cb.onSummaryCreated(r.id);
            cb.onSummaryDone(r.id);
        });
        return true;
    }

    @Implementation
    protected static void nativeDisconnect(long sessionId) {
        if (bridge != null) bridge.stopCapture();
        ShadowAudioRecordBridge.sink = null;
        state = 0;
    }

    @Implementation
    protected static int nativeUpsertAnnotation(String annotationId, String recordId, String text, long startTimeMs,
            long endTimeMs) {
        Record r = records.containsKey(recordId) ? records.get(recordId) : current;
        if (r == null || !r.id.equals(recordId)) return -1;
        r.markers.put(annotationId, new Object[] {annotationId, text, startTimeMs, endTimeMs});
        return 0;
    }

    @Implementation
    protected static int nativeEditAnnotations(String recordId, String[] ids, String[] texts, long[] startTimeMs,
            long[] endTimeMs, int count, SelreTraEngine.NativeEditCallback cb) {
        Record r = records.containsKey(recordId) ? records.get(recordId) : current;
        if (r == null || !r.id.equals(recordId)) return -1;
        for (int i = 0; i < count; i++) r.markers.put(ids[i], new Object[] {ids[i], texts[i], startTimeMs[i], endTimeMs[i]});
        cb.onEditResult(0);
        return 1;
    }

    /**
     * One page of the records whose source type is in the query mask, newest first; the cursor is
     * the offset of the page as text ("" for the first).
     */
    @Implementation
    protected static int nativeQueryRecordList(String cursor, int pageSize, int queryType,
            SelreTraEngine.NativeListCallback cb) {
        List<Record> all = new ArrayList<>();
        for (Record r : records.values()) if ((r.sourceType & queryType) != 0) all.add(0, r);
        int from = cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        List<Record> page = all.subList(Math.min(from, all.size()), Math.min(from + pageSize, all.size()));
        int n = page.size();
        String[] ids = new String[n], titles = new String[n], summaries = new String[n];
        String[] starts = new String[n], ends = new String[n];
        int[] sources = new int[n], durations = new int[n], statuses = new int[n];
        long[] updated = new long[n];
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        for (int i = 0; i < n; i++) {
            Record r = page.get(i);
            ids[i] = r.id;
            titles[i] = r.title;
            summaries[i] = r.summary;
            starts[i] = f.format(new java.util.Date(r.createdAtMs));
            ends[i] = f.format(new java.util.Date(r.createdAtMs + r.durationSeconds * 1000));
            sources[i] = r.sourceType;
            durations[i] = (int) r.durationSeconds;
            statuses[i] = r.status;
            updated[i] = r.createdAtMs;
        }
        boolean hasMore = from + n < all.size();
        cb.onListResult(0, ids, titles, summaries, starts, ends, sources, durations, statuses, updated,
                hasMore ? String.valueOf(from + n) : "", hasMore, true);
        return 1;
    }

    /**
     * A stored record's detail: one transcript sentence per paragraph (one speaker, words timed
     * evenly over the paragraph's share of the duration), the summary, the todos and the markers.
     */
    @Implementation
    protected static int nativeQueryRecordDetail(String recordId, SelreTraEngine.NativeDetailCallback cb) {
        Record r = records.get(recordId);
        if (r == null) {
            cb.onDetailResult(-1, null, true);
            return 1;
        }
        SelreTraEngine.DetailPayload p = new SelreTraEngine.DetailPayload();
        p.id = r.id;
        p.title = r.title;
        p.summary = r.summary;
        p.sourceType = r.sourceType;
        p.durationSeconds = (int) r.durationSeconds;
        p.status = r.status;
        p.audioUrl = r.audioFile;
        p.feedbackState = r.feedbackState;
        p.targetLanguage = r.translationLanguage;
        p.translationDisplayMode = r.translationDisplayMode;
        // A translation is the text tagged with the language, e.g. "[English] hello".
        String tag = r.translationLanguage.isEmpty() ? null : "[" + r.translationLanguage + "] ";
        int n = r.paragraphs.size();
        p.transcriptResultTexts = r.paragraphs.toArray(new String[0]);
        p.transcriptSpeakerNames = new String[n];
        p.transcriptSpeakerIds = new String[n];
        p.transcriptParagraphIds = new String[n];
        p.transcriptTranslatedTexts = new String[n];
        p.transcriptOffsetTimeMs = new long[n];
        p.transcriptSegmentIndexes = new int[n];
        p.transcriptSentenceIds = new int[n];
        p.transcriptWordCounts = new int[n];
        List<String> words = new ArrayList<>();
        List<long[]> times = new ArrayList<>();
        long span = n == 0 ? 0 : r.durationSeconds * 1000 / n;
        for (int i = 0; i < n; i++) {
            p.transcriptSpeakerNames[i] = "Speaker 1";
            p.transcriptSpeakerIds[i] = "1";
            p.transcriptParagraphIds[i] = String.valueOf(i);
            p.transcriptTranslatedTexts[i] = tag == null ? "" : tag + r.paragraphs.get(i);
            p.transcriptOffsetTimeMs[i] = i * span;
            p.transcriptSegmentIndexes[i] = i;
            p.transcriptSentenceIds[i] = i;
            String[] w = r.paragraphs.get(i).split(" ");
            p.transcriptWordCounts[i] = w.length;
            for (int j = 0; j < w.length; j++) {
                words.add(w[j]);
                times.add(new long[] {i * span + span * j / w.length, i * span + span * (j + 1) / w.length});
            }
        }
        p.wordTexts = words.toArray(new String[0]);
        p.wordStartMs = new long[words.size()];
        p.wordEndMs = new long[words.size()];
        for (int i = 0; i < words.size(); i++) {
            p.wordStartMs[i] = times.get(i)[0];
            p.wordEndMs[i] = times.get(i)[1];
        }
        p.summaryContentMarkdowns = new String[] {r.summary};
        p.summaryTranslatedContentMarkdowns = new String[] {tag == null || r.summary.isEmpty() ? "" : tag + r.summary};
        int t = r.todos.size();
        p.todoIds = new String[t];
        p.todoNames = new String[t];
        p.todoTranslatedNames = new String[t];
        p.todoStatuses = new int[t];
        p.todoTypes = new int[t];
        p.todoHasCompletedAt = new int[t];
        p.todoCreatedAtMs = new long[t];
        p.todoCompletedAtMs = new long[t];
        p.todoUpdatedAtMs = new long[t];
        for (int i = 0; i < t; i++) {
            Todo todo = r.todos.get(i);
            p.todoIds[i] = todo.id;
            p.todoNames[i] = todo.name;
            p.todoTranslatedNames[i] = tag == null ? "" : tag + todo.name;
            p.todoStatuses[i] = todo.status;
            p.todoTypes[i] = todo.type;
            p.todoHasCompletedAt[i] = todo.completedAtMs > 0 ? 1 : 0;
            p.todoCreatedAtMs[i] = todo.createdAtMs;
            p.todoCompletedAtMs[i] = todo.completedAtMs;
            p.todoUpdatedAtMs[i] = todo.updatedAtMs;
        }
        int m = r.markers.size();
        p.annotationIds = new String[m];
        p.annotationTexts = new String[m];
        p.annotationStartTimeMs = new long[m];
        p.annotationEndTimeMs = new long[m];
        p.annotationCreatedAtMs = new long[m];
        p.annotationUpdatedAtMs = new long[m];
        int k = 0;
        for (Object[] a : r.markers.values()) {
            p.annotationIds[k] = (String) a[0];
            p.annotationTexts[k] = (String) a[1];
            p.annotationStartTimeMs[k] = (Long) a[2];
            p.annotationEndTimeMs[k] = (Long) a[3];
            k++;
        }
        cb.onDetailResult(0, p, true);
        return 1;
    }

    /**
     * Records of the source type the caller passes as the page (1 memos, 2 uploads), newest first, whose
     * title or a paragraph contains the keyword, ignoring case; the transcript text is the first such paragraph.
     */
    @Implementation
    protected static SelreTraEngine.SearchPayload nativeSearch(String keyword, int pageSize, int pageIndex) {
        String k = keyword.toLowerCase();
        List<Record> hits = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (Record r : records.values()) {
            if (r.sourceType != pageIndex) continue;
            String text = "";
            for (String p : r.paragraphs) if (text.isEmpty() && p.toLowerCase().contains(k)) text = p;
            if (!text.isEmpty() || r.title.toLowerCase().contains(k)) {
                hits.add(0, r);
                texts.add(0, text);
            }
        }
        int n = Math.min(pageSize, hits.size());
        SelreTraEngine.SearchPayload p = new SelreTraEngine.SearchPayload();
        p.meetingIds = new String[n];
        p.titles = new String[n];
        p.transcripts = texts.subList(0, n).toArray(new String[0]);
        p.annotations = p.manualTodos = p.aiSummaries = p.aiTodos = new String[n];
        java.util.Arrays.fill(p.annotations, "");
        p.hasTitleHit = new boolean[n];
        p.hasTranscriptHit = new boolean[n];
        p.hasAnnotationHit = p.hasManualTodoHit = p.hasAiSummaryHit = p.hasAiTodoHit = new boolean[n];
        p.meetingTimeMs = new long[n];
        for (int i = 0; i < n; i++) {
            Record r = hits.get(i);
            p.meetingIds[i] = r.id;
            p.titles[i] = r.title;
            p.hasTitleHit[i] = r.title.toLowerCase().contains(k);
            p.hasTranscriptHit[i] = !p.transcripts[i].isEmpty();
            p.meetingTimeMs[i] = r.createdAtMs;
        }
        return p;
    }

    /**
     * The summary lists each paragraph's first sentence-worth (up to eight words); a paragraph
     * that says "need to", "should", "must" or "todo" also becomes a todo.
     */
    static void summarize(Record r) {
        StringBuilder sb = new StringBuilder("## ").append(r.title).append('\n');
        for (String p : r.paragraphs) {
            String[] words = p.split(" ");
            sb.append("\n- ").append(String.join(" ", java.util.Arrays.copyOf(words, Math.min(8, words.length))));
            if (p.matches(".*\\b(need to|should|must|todo)\\b.*")) r.todos.add(new Todo(r.id + "-todo-" + r.todos.size(), p, r.createdAtMs));
        }
        r.summary = sb.toString();
    }

    /** One recognised paragraph becomes one sentence of the live transcript, words timed evenly. */
    static void onParagraph(String text, long startMs, long endMs) {
        SelreTraEngine.NativeRecordingCallback cb = callback;
        Record r = current;
        if (cb == null || r == null || text.isEmpty()) return;
        r.paragraphs.add(text);
        int index = sentenceIndex++;
        String[] words = text.split(" ");
        long[] starts = new long[words.length];
        long[] ends = new long[words.length];
        for (int i = 0; i < words.length; i++) {
            starts[i] = startMs + (endMs - startMs) * i / words.length;
            ends[i] = startMs + (endMs - startMs) * (i + 1) / words.length;
        }
        String id = String.valueOf(index);
        cb.onAsrDelta("SentenceBegin", index, startMs, "", "", id, 1, startMs, new String[0], new long[0], new long[0]);
        cb.onAsrDelta("SentenceEnd", index, endMs, text, "", id, 1, startMs, words, starts, ends);
        // Translation, when a target language is set, is the paragraph tagged with that language.
        if (!targetLanguage.isEmpty()) {
            cb.onTranslationDelta(new String[] {"[" + targetLanguage + "] " + text}, new int[] {index}, new int[] {1});
        }
        cb.onParagraphDone(r.id, index);
    }

    static void setState(int s) {
        state = s;
        callback.onCoreStateChange(1, s);
    }

    /** Whether a record's summary is unlocked (1) or locked (0). */
    @Implementation
    protected static int nativeQueryRecordSummaryUnlocked(String recordId, SelreTraEngine.NativeSummaryUnlockCallback cb) {
        Record r = records.get(recordId);
        if (r == null) cb.onSummaryUnlockResult(-1, 0);
        else cb.onSummaryUnlockResult(0, r.summaryUnlocked ? 1 : 0);
        return 1;
    }

    /** Spends one summary unlock of the quota; with none left, -1101. */
    @Implementation
    protected static int nativeUnlockRecordSummary(String recordId, SelreTraEngine.NativeEditCallback cb) {
        Record r = records.get(recordId);
        if (r == null) {
            cb.onEditResult(-1);
        } else if (!r.summaryUnlocked && summaryUnlockQuota <= 0) {
            cb.onEditResult(-1101);
        } else {
            if (!r.summaryUnlocked) summaryUnlockQuota--;
            r.summaryUnlocked = true;
            cb.onEditResult(0);
        }
        return 1;
    }

    /** Sentence ids are the paragraph indexes that the detail hands out. */
    @Implementation
    protected static int nativeEditTranscription(String recordId, int[] sentenceIds, String[] resultTexts,
            String[] translatedTexts, String[] speakerNames, int count, SelreTraEngine.NativeEditCallback cb) {
        Record r = records.get(recordId);
        if (r != null) {
            for (int i = 0; i < count; i++) r.paragraphs.set(sentenceIds[i], resultTexts[i]);
        }
        cb.onEditResult(r != null ? 0 : -1);
        return 1;
    }

    /** The record's todos become the list given, in its order. */
    @Implementation
    protected static int nativeEditTodos(String recordId, String[] ids, String[] names, int[] statuses, int[] todoTypes,
            int[] isCompleteds, long[] createdAtMs, long[] completedAtMs, long[] updatedAtMs, int count,
            SelreTraEngine.NativeEditCallback cb) {
        Record r = records.get(recordId);
        if (r != null) {
            r.todos.clear();
            for (int i = 0; i < count; i++) {
                Todo todo = new Todo(ids[i], names[i], createdAtMs[i]);
                todo.status = statuses[i];
                todo.type = todoTypes[i];
                todo.completedAtMs = isCompleteds[i] != 0 ? completedAtMs[i] : 0;
                todo.updatedAtMs = updatedAtMs[i];
                r.todos.add(todo);
            }
        }
        cb.onEditResult(r != null ? 0 : -1);
        return 1;
    }

    /** The record's detail translated into the language ("Original": none), answered as one final result. */
    @Implementation
    protected static int nativeRequestTranslation(String recordId, String targetLang, SelreTraEngine.NativeDetailCallback cb) {
        Record r = records.get(recordId);
        if (r != null) r.translationLanguage = "Original".equals(targetLang) ? "" : targetLang;
        return nativeQueryRecordDetail(recordId, cb);
    }

    @Implementation
    protected static int nativeUpdateTranslationDisplayMode(String recordId, int displayMode, SelreTraEngine.NativeEditCallback cb) {
        Record r = records.get(recordId);
        if (r != null) r.translationDisplayMode = displayMode;
        cb.onEditResult(r != null ? 0 : -1);
        return 1;
    }

    @Implementation
    protected static int nativeDeleteRecord(String recordId, SelreTraEngine.NativeEditCallback cb) {
        cb.onEditResult(records.remove(recordId) != null ? 0 : -1);
        return 1;
    }

    /** The record's summary becomes the edited markdown. */
    @Implementation
    protected static int nativeEditSummary(String recordId, String summary, SelreTraEngine.NativeEditCallback cb) {
        Record r = records.get(recordId);
        if (r != null) r.summary = summary;
        cb.onEditResult(r != null ? 0 : -1);
        return 1;
    }

    @Implementation
    protected static int nativeReportRecordLike(String recordId, int liked, SelreTraEngine.NativeEditCallback cb) {
        Record r = records.get(recordId);
        if (r != null) r.liked = liked == 1;
        cb.onEditResult(r != null ? 0 : -1);
        return 1;
    }

    @Implementation
    protected static int nativeUpdateFeedback(String recordId, int feedbackStatus, SelreTraEngine.NativeEditCallback cb) {
        Record r = records.get(recordId);
        if (r != null) r.feedbackState = feedbackStatus;
        cb.onEditResult(r != null ? 0 : -1);
        return 1;
    }

    // ---- File upload and offline transcription ----

    static SelreTraEngine.OfflineTaskCallback offlineCallback;
    static SelreTraEngine.SummaryDoneListener summaryDoneListener;
    static int uploads;
    static int listenHandles;

    @Implementation
    protected static void nativeSetOfflineCallbacks(SelreTraEngine.OfflineTaskCallback cb) {
        offlineCallback = cb;
    }

    @Implementation
    protected static void nativeSetSummaryDoneListener(SelreTraEngine.SummaryDoneListener listener) {
        summaryDoneListener = listener;
    }

    /** The object storage: the file is copied under filesDir/uploads, and that path is its URL. */
    @Implementation
    protected static int nativeUploadAudioFile(String localFilePath, SelreTraEngine.AudioUploadCallback cb) {
        File source = new File(localFilePath);
        File dir = new File(ActivityThread.currentApplication().getFilesDir(), "uploads");
        dir.mkdirs();
        File stored = new File(dir, (++uploads) + "-" + source.getName());
        try {
            java.nio.file.Files.copy(source.toPath(), stored.toPath());
            cb.onComplete(true, stored.getPath(), "");
        } catch (IOException e) {
            cb.onComplete(false, "", String.valueOf(e.getMessage()));
        }
        return 1;
    }

    /**
     * The offline task of an uploaded file: a processing record (status 2 upload, status 1) is
     * created at once; the file's audio, converted to 16 kHz mono by sox, is cut into paragraphs
     * and recognised as a recording's is; then the record is done with its summary and todos.
     * Audio sox cannot read fails the task.
     */
    @Implementation
    protected static boolean nativeStartFileRecording(String sourceFile, String title) {
        Record r = new Record();
        r.id = "upload-" + (++uploads);
        r.title = title.isEmpty() ? new File(sourceFile).getName() : title;
        r.createdAtMs = System.currentTimeMillis();
        r.sourceType = 2;
        r.status = 1;
        r.audioFile = sourceFile;
        SelreTraEngine.OfflineTaskCallback cb = offlineCallback;
        Pocketsphinx p = new Pocketsphinx((text, startMs, endMs) -> {
            if (!text.isEmpty()) r.paragraphs.add(text);
        });
        p.after(() -> {
            byte[] pcm = toPcm(sourceFile);
            if (pcm == null) {
                if (cb != null) cb.onFailed(sourceFile, -2, "unsupported audio");
                return;
            }
            records.put(r.id, r);
            if (cb != null) cb.onCreated(r.id, sourceFile);
            short[] chunk = new short[Pocketsphinx.RATE / 10];
            java.nio.ShortBuffer samples = java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            while (samples.hasRemaining()) {
                int n = Math.min(chunk.length, samples.remaining());
                samples.get(chunk, 0, n);
                p.feed(chunk, n);
            }
            p.flush();
            p.after(() -> {
                r.durationSeconds = pcm.length / 2 / Pocketsphinx.RATE;
                summarize(r);
                r.status = 2;
                if (cb != null) cb.onDone(r.id, sourceFile);
                SelreTraEngine.SummaryDoneListener done = summaryDoneListener;
                if (done != null) done.onSummaryDone(r.id);
            });
        });
        return true;
    }

    /**
     * The server finishes a record still processing (status 1), as its event stream tells a
     * listened record: the summary and todos are computed from its transcript, the record is done
     * (status 2) and the summary-done listener is told its id. Tests call it as the server.
     */
    public static void finishProcessing(String recordId) {
        Record r = records.get(recordId);
        if (r == null || r.status != 1) return;
        summarize(r);
        r.status = 2;
        SelreTraEngine.SummaryDoneListener done = summaryDoneListener;
        if (done != null) done.onSummaryDone(r.id);
    }

    /** The file's samples as 16 kHz mono 16-bit PCM, through Debian's sox; null if it can't read it. */
    static byte[] toPcm(String file) {
        try {
            File raw = File.createTempFile("upload", ".raw");
            Process sox = new ProcessBuilder("sox", file, "-t", "raw", "-r", "16000", "-c", "1", "-b", "16",
                    "-e", "signed-integer", "-L", raw.getPath()).redirectErrorStream(true).start();
            sox.getInputStream().readAllBytes();
            byte[] pcm = sox.waitFor() == 0 ? java.nio.file.Files.readAllBytes(raw.toPath()) : null;
            raw.delete();
            return pcm;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** A listener on a record's events: a handle that releasing forgets. */
    @Implementation
    protected static int nativeStartEventListening(String recordId) {
        return records.containsKey(recordId) ? ++listenHandles : -1;
    }

    @Implementation
    protected static void nativeReleaseSession(long sessionId) {
    }

    @Resetter
    public static void reset() {
        offlineCallback = null;
        summaryDoneListener = null;
        uploads = 0;
        listenHandles = 0;
        records.clear();
        summaryUnlockQuota = 0;
        sourceLanguage = "";
        targetLanguage = "";
        callback = null;
        current = null;
        recognizer = null;
        bridge = null;
        state = 0;
        sentenceIndex = 0;
    }
}
