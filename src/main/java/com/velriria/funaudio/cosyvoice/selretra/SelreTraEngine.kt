/*
 * Wraps a native voice-input core library in one Kotlin object: the library loads on first access,
 * and each public method forwards to a private external function. Request calls pass the native
 * side a callback object and get an Int back. A negative Int means submission failed, and the
 * wrapper then reports that code itself, either by resuming the suspended coroutine or by calling
 * the caller's callback with an empty or null result. Flat parallel arrays from native code are
 * regrouped by index into data objects. Live recording, offline task and summary events reach the
 * app through listener interfaces installed with the setter methods.
 */
package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.TranslationResultCallback
import com.velriria.funaudio.cosyvoice.tools.Logger
import selretra.data.MeetingDetail
import selretra.data.MeetingRecord
import selretra.data.MeetingSummary
import selretra.data.ResultWord
import selretra.data.SearchResult
import selretra.data.Todo
import selretra.data.Transcript
import selretra.data.TranscriptEdit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 核心引擎 JNI 封装单例。
 * 所有实时 ASR 数据通过 [NativeRecordingCallback] 回调。
 */
object SelreTraEngine {

    /**
     * Runs once, on the first access to the object, so the shared library is loaded before any
     * external function below can run; if loading fails, the error surfaces at that first access.
     */
    init {
        System.loadLibrary("voiceinput-core")
    }

    // ---- JNI 方法 ----

    @JvmStatic
    private external fun nativeConfigure(
        appKey: String, token: String,
        audioFormat: String, sampleRate: Int,
        sourceLanguage: String, targetLanguage: String
    ): Boolean

    /**
     * The start, resume and finish entry points report success as a Boolean; the public wrappers
     * below pass some of these results through.
     */
    @JvmStatic
    private external fun nativeStartRecording(meetingTitle: String): Boolean
    @JvmStatic
    private external fun nativeStartFileRecording(sourceFile: String, meetingTitle: String): Boolean
    @JvmStatic
    private external fun nativeStopRecording()
    @JvmStatic
    private external fun nativeResumeRecording(meetingId: String): Boolean
    @JvmStatic
    private external fun nativeFinishRecording(meetingId: String): Boolean
    @JvmStatic
    private external fun nativeDisconnect(sessionId: Long)
    @JvmStatic
    private external fun nativeReleaseSession(sessionId: Long)
    /**
     * getState passes this raw Int straight through.
     */
    @JvmStatic
    private external fun nativeGetState(): Int
    /**
     * Failure can show up as a null result or as a thrown Throwable; searchRecords turns both into
     * an empty list.
     */
    @JvmStatic
    private external fun nativeSearch(keyword: String, pageSize: Int, pageIndex: Int): SearchPayload?
    @JvmStatic
    private external fun nativeUpsertAnnotation(
        annotationId: String, meetingId: String,
        text: String, startTimeMs: Long, endTimeMs: Long
    ): Int
    /**
     * Every function that takes a callback returns an Int at once. Each caller treats a negative
     * value as a rejected submission and delivers that code to its own waiter directly.
     */
    @JvmStatic
    private external fun nativeQueryRecordList(cursor: String, pageSize: Int, queryType: Int, callback: NativeListCallback): Int
    @JvmStatic
    private external fun nativeQueryRecordDetail(recordId: String, callback: NativeDetailCallback): Int
    @JvmStatic
    private external fun nativeQueryRecordDetailDelta(recordId: String, callback: NativeDetailCallback): Int
    @JvmStatic
    private external fun nativeQueryRecordSummaryUnlocked(recordId: String, callback: NativeSummaryUnlockCallback): Int
    @JvmStatic
    private external fun nativeUnlockRecordSummary(recordId: String, callback: NativeEditCallback): Int
    @JvmStatic
    private external fun nativeRequestTranslation(recordId: String, targetLang: String, callback: NativeDetailCallback): Int
    @JvmStatic
    private external fun nativeStartEventListening(recordId: String): Int
    @JvmStatic
    private external fun nativeRequestAuthorization(): Boolean
    /**
     * Edits travel as parallel arrays with one slot per sentence, and count equals their common
     * length.
     */
    @JvmStatic
    private external fun nativeEditTranscription(
        recordId: String,
        sentenceIds: IntArray,
        resultTexts: Array<String>,
        translatedTexts: Array<String>,
        speakerNames: Array<String>,
        count: Int,
        callback: NativeEditCallback
    ): Int

    @JvmStatic
    private external fun nativeEditSummary(
        recordId: String,
        summary: String,
        callback: NativeEditCallback
    ): Int

    @JvmStatic
    private external fun nativeEditTodos(
        recordId: String,
        ids: Array<String>,
        names: Array<String>,
        statuses: IntArray,
        todoTypes: IntArray,
        isCompleteds: IntArray,
        createdAtMs: LongArray,
        completedAtMs: LongArray,
        updatedAtMs: LongArray,
        count: Int,
        callback: NativeEditCallback
    ): Int

    @JvmStatic
    private external fun nativeEditAnnotations(
        recordId: String,
        ids: Array<String>,
        texts: Array<String>,
        startTimeMs: LongArray,
        endTimeMs: LongArray,
        count: Int,
        callback: NativeEditCallback
    ): Int

    @JvmStatic
    private external fun nativeDeleteRecord(recordId: String, callback: NativeEditCallback): Int
    @JvmStatic
    private external fun nativeSwitchLanguage(sourceLanguage: String, targetLanguage: String)
    @JvmStatic
    private external fun nativeUpdateTranslationDisplayMode(recordId: String, displayMode: Int, callback: NativeEditCallback): Int
    @JvmStatic
    private external fun nativeReportRecordLike(recordId: String, liked: Int, callback: NativeEditCallback): Int
    @JvmStatic
    private external fun nativeReportRecordFeedback(
        recordId: String,
        feedbackCategory: String,
        feedbackContent: String,
        callback: NativeEditCallback
    ): Int
    @JvmStatic
    private external fun nativeUpdateFeedback(recordId: String, feedbackStatus: Int, callback: NativeEditCallback): Int
    @JvmStatic
    private external fun nativeUploadAudioFile(localFilePath: String, callback: AudioUploadCallback): Int
    /**
     * The listener and callback setters accept null to clear the native reference, except
     * nativeSetOfflineCallbacks, which takes a non-null callback.
     */
    @JvmStatic
    private external fun nativeSetSummaryDeltaListener(listener: SummaryDeltaListener?)
    @JvmStatic
    private external fun nativeSetSummaryDoneListener(listener: SummaryDoneListener?)
    @JvmStatic
    private external fun nativeSetRecordingCallback(callback: NativeRecordingCallback?)
    @JvmStatic
    private external fun nativeSetOfflineCallbacks(callback: OfflineTaskCallback)

    // ---- 公开方法 ----

    fun configure(audioLanguage: String, targetLanguage: String) {
        // Only the language pair varies per call; the audio format opus and the 16000 Hz sample
        // rate are fixed here.
        nativeConfigure("", "", "opus", 16000, audioLanguage, targetLanguage)
    }

    fun startRecording(title: String): Boolean = nativeStartRecording(title)
    fun startFileRecording(sourceFile: String, title: String = ""): Boolean =
        nativeStartFileRecording(sourceFile, title)
    fun stopRecording() = nativeStopRecording()
    fun resumeRecording(recordId: String) {
        nativeResumeRecording(recordId)
    }
    fun finishRecording(recordId: String): Boolean = nativeFinishRecording(recordId)
    fun disconnect() = nativeDisconnect(1)
    @JvmStatic
    fun releaseSession(sessionId: Long) = nativeReleaseSession(sessionId)
    fun getState(): Int = nativeGetState()
    /**
     * page is passed as the page index, and the page size is fixed at 50. A blank keyword such as
     * "  " returns an empty list without calling native code.
     */
    fun searchRecords(page: Int, keyword: String): List<SearchResult> {
        if (keyword.isBlank()) return emptyList()
        // A thrown Throwable and a null payload both end as an empty list. Callers therefore can't
        // tell a failed search from one with no matches; the failure is only logged.
        val payload = try {
            nativeSearch(keyword, 50, page)
        } catch (t: Throwable) {
            Logger.w("SelreTraEngine", "search failed cause=nativeSearch ${t.message}")
            null
        } ?: return emptyList()
        // Builds one SearchResult per meeting id. The length comes from meetingIds, so every other
        // payload array must be at least that long or indexing throws. Entry i of each array
        // belongs to the same meeting, e.g. hasTitleHit[2] flags a title hit for meetingIds[2].
        return List(payload.meetingIds.size) { index ->
            SearchResult(
                meetingId = payload.meetingIds[index],
                title = payload.titles[index],
                annotation = payload.annotations[index],
                manualTodo = payload.manualTodos[index],
                aiSummary = payload.aiSummaries[index],
                transcript = payload.transcripts[index],
                aiTodo = payload.aiTodos[index],
                hasTitleHit = payload.hasTitleHit[index],
                hasAnnotationHit = payload.hasAnnotationHit[index],
                hasManualTodoHit = payload.hasManualTodoHit[index],
                hasAiSummaryHit = payload.hasAiSummaryHit[index],
                hasTranscriptHit = payload.hasTranscriptHit[index],
                hasAiTodoHit = payload.hasAiTodoHit[index],
                meetingTimeMs = payload.meetingTimeMs[index]
            )
        }
    }

    /**
     * Returns Unit; whatever Int the native call yields is not passed on to the caller.
     */
    fun upsertAnnotation(annotationId: String, meetingId: String, text: String, startTimeMs: Long, endTimeMs: Long) {
        nativeUpsertAnnotation(annotationId, meetingId, text, startTimeMs, endTimeMs)
    }
    /**
     * The lambda receives, in order, the code, the records, the next cursor, hasMore and isLast,
     * as the failure call below shows. ListResultForwarder wraps the lambda as the
     * NativeListCallback argument.
     */
    fun queryRecordListStreaming(
        cursor: String,
        sizePerPage: Int,
        queryType: Int,
        callback: (Int, List<MeetingRecord>, String, Boolean, Boolean) -> Unit
    ) {
        val rc = nativeQueryRecordList(cursor, sizePerPage, queryType, ListResultForwarder(callback))
        // On a rejected submission the lambda is called once, synchronously, with the negative
        // code, no records, an empty cursor, hasMore false and isLast true. A pager driven by
        // isLast then stops.
        if (rc < 0) {
            Logger.w("SelreTraEngine", "queryRecordListStreaming submit failed cause=native rc=$rc")
            callback(rc, emptyList(), "", false, true)
        }
    }

    /** Every record id of the source type: one page as large as the store (limit 100000). */
    suspend fun listRecordIds(sourceType: Int): List<String> = suspendCancellableCoroutine { cont ->
        queryRecordListStreaming("", 100000, sourceType, ResultCallback(cont))
    }

    /**
     * 返回：Pair(errorCode, 记录列表)
     * errorCode<0 表示错误，此时列表为空。
     */
    suspend fun queryRecordList(): Pair<Int, List<MeetingRecord>> = suspendCancellableCoroutine { cont ->
        val reqId = nativeQueryRecordList("", 50, 3, ListResultContinuation(cont))
        // Requests the first page (empty cursor) of 50 records with query type 3. If submission
        // fails, the continuation resumes here with the negative code and an empty list. Otherwise
        // resumption depends on the ListResultContinuation handed to native code.
        if (reqId < 0) {
            cont.resume(reqId to emptyList())
        }
    }

    /**
     * 返回：Pair(errorCode, MeetingDetail?)
     * errorCode<0 表示错误，此时 MeetingDetail 为 null。
     */
    suspend fun queryRecordDetail(recordId: String): Pair<Int, MeetingDetail?> = suspendCancellableCoroutine { cont ->
        val reqId = nativeQueryRecordDetail(recordId, DetailResultContinuation(cont))
        // Same pattern as queryRecordList: a rejected submission resumes with the negative code
        // and a null detail.
        if (reqId < 0) {
            cont.resume(reqId to null)
        }
    }

    /**
     * Callback counterpart of queryRecordDetail for callers that take results through
     * TranslationResultCallback. The same relay type also serves the delta query and translation
     * requests below.
     */
    fun fetchRecordDetail(recordId: String, callback: TranslationResultCallback) {
        val reqId = nativeQueryRecordDetail(recordId, DetailResultRelayTwo(callback))
        // A rejected submission is reported as the code, a null payload and isEnd true, marking it
        // as the final callback for this request.
        if (reqId < 0) {
            callback.onDetailResult(reqId, null, true)
        }
    }

    /**
     * Same flow as fetchRecordDetail, but it submits the delta query for the record instead of the
     * full detail.
     */
    fun queryRecordDetailDelta(recordId: String, callback: TranslationResultCallback) {
        val reqId = nativeQueryRecordDetailDelta(recordId, DetailResultRelayTwo(callback))
        if (reqId < 0) {
            callback.onDetailResult(reqId, null, true)
        }
    }

    /**
     * The result pair is (code, unlockType), matching NativeSummaryUnlockCallback. On a rejected
     * submission the unlock type is the fixed value 1 next to the negative code, so callers must
     * check the code before reading the second value.
     */
    suspend fun queryRecordSummaryUnlocked(recordId: String): Pair<Int, Int> = suspendCancellableCoroutine { cont ->
        val reqId = nativeQueryRecordSummaryUnlocked(recordId, SummaryUnlockContinuation(cont))
        if (reqId < 0) {
            cont.resume(reqId to 1)
        }
    }

    /**
     * Resumes with the single code that the edit callback path carries, or here with the negative
     * submission code.
     */
    suspend fun unlockRecordSummary(recordId: String): Int = suspendCancellableCoroutine { cont ->
        val reqId = nativeUnlockRecordSummary(recordId, EditResultContinuation(cont))
        if (reqId < 0) {
            cont.resume(reqId)
        }
    }

    /**
     * Translation output comes back through the same NativeDetailCallback path as detail queries,
     * so the caller handles it in onDetailResult.
     */
    fun requestTranslation(recordId: String, targetLanguage: String, callback: TranslationResultCallback) {
        val reqId = nativeRequestTranslation(recordId, targetLanguage, DetailResultRelayTwo(callback))
        if (reqId < 0) {
            callback.onDetailResult(reqId, null, true)
        }
    }

    @JvmStatic
    fun startEventListening(recordId: String): Long = nativeStartEventListening(recordId).toLong()
    fun requestAuthorization() {
        nativeRequestAuthorization()
    }

    /**
     * Each TranscriptEdit is split into four arrays indexed alike, so two edits give sentenceIds
     * [id0, id1] and count 2. The coroutine resumes with the edit callback's code, or here with a
     * negative submission code.
     */
    suspend fun editTranscription(recordId: String, transcripts: ArrayList<TranscriptEdit>): Int =
        suspendCancellableCoroutine {
            val reqId = nativeEditTranscription(
                recordId,
                IntArray(transcripts.size) { transcripts[it].sentenceId },
                Array(transcripts.size) { transcripts[it].resultText },
                Array(transcripts.size) { transcripts[it].translatedText },
                Array(transcripts.size) { transcripts[it].speakerName },
                transcripts.size,
                EditResultContinuation(it)
            )
            if (reqId < 0) it.resume(reqId)
        }

    /**
     * The summary text is sent whole; only the result code comes back.
     */
    suspend fun editSummary(recordId: String, summary: String): Int =
        suspendCancellableCoroutine { cont ->
            val reqId = nativeEditSummary(recordId, summary, EditResultContinuation(cont))
            if (reqId < 0) cont.resume(reqId)
        }

    suspend fun editTodos(recordId: String, todos: ArrayList<Todo>): Int =
        suspendCancellableCoroutine { cont ->
            val reqId = nativeEditTodos(
                recordId,
                Array(todos.size) { todos[it].todoId },
                Array(todos.size) { todos[it].name },
                IntArray(todos.size) { todos[it].status },
                IntArray(todos.size) { todos[it].todoType },
                IntArray(todos.size) { if (todos[it].status == 2 || todos[it].completedAtMs > 0) 1 else 0 },
                LongArray(todos.size) { todos[it].createdAtMs },
                LongArray(todos.size) { todos[it].completedAtMs },
                LongArray(todos.size) { todos[it].updatedAtMs },
                todos.size,
                EditResultContinuation(cont)
            )
            // Only a negative submission code resumes here; otherwise resumption depends on the
            // EditResultContinuation passed to native code.
            if (reqId < 0) cont.resume(reqId)
        }

    /**
     * Only id, text, start and end times are sent; the annotations' created and updated times are
     * not part of this call.
     */
    suspend fun editAnnotations(recordId: String, annotations: ArrayList<SelreTraAnnotation>): Int =
        suspendCancellableCoroutine { cont ->
            val reqId = nativeEditAnnotations(
                recordId,
                Array(annotations.size) { annotations[it].annotationId },
                Array(annotations.size) { annotations[it].annotationText },
                LongArray(annotations.size) { annotations[it].startTimeMs },
                LongArray(annotations.size) { annotations[it].endTimeMs },
                annotations.size,
                EditResultContinuation(cont)
            )
            if (reqId < 0) {
                cont.resume(reqId)
            }
        }

    /**
     * Resumes with the delete request's code through the same edit-result path as the edits above.
     */
    suspend fun deleteRecord(recordId: String): Int =
        suspendCancellableCoroutine { cont ->
            val reqId = nativeDeleteRecord(recordId, EditResultContinuation(cont))
            if (reqId < 0) {
                cont.resume(reqId)
            }
        }

    /**
     * Unlike configure, this passes only the language pair and returns whatever the native call
     * returns.
     */
    fun switchLanguage(audioLanguage: String, targetLanguage: String) =
        nativeSwitchLanguage(audioLanguage, targetLanguage)

    /**
     * Takes displayMode before recordId, the reverse of the native function's order; named
     * arguments at call sites avoid mixing them up.
     */
    suspend fun updateTranslationDisplayMode(displayMode: Int, recordId: String): Int =
        suspendCancellableCoroutine {
            val reqId = nativeUpdateTranslationDisplayMode(recordId, displayMode, EditResultContinuation(it))
            if (reqId < 0) it.resume(reqId)
        }

    /**
     * liked is sent as 1 for true and 0 for false.
     */
    suspend fun reportRecordLike(recordId: String, liked: Boolean): Int =
        suspendCancellableCoroutine {
            val reqId = nativeReportRecordLike(recordId, if (liked) 1 else 0, EditResultContinuation(it))
            if (reqId < 0) it.resume(reqId)
        }

    /**
     * Category and content strings are forwarded unchanged; the result is the edit-path code.
     */
    suspend fun reportRecordFeedback(
        recordId: String,
        feedbackCategory: String,
        feedbackContent: String
    ): Int = suspendCancellableCoroutine {
        val reqId = nativeReportRecordFeedback(
            recordId,
            feedbackCategory,
            feedbackContent,
            EditResultContinuation(it)
        )
        if (reqId < 0) it.resume(reqId)
    }

    suspend fun updateFeedback(recordId: String, feedbackState: Int): Int =
        suspendCancellableCoroutine {
            val reqId = nativeUpdateFeedback(recordId, feedbackState, EditResultContinuation(it))
            if (reqId < 0) it.resume(reqId)
        }

    /**
     * Unlike the request methods above, this does no negative-code handling. The native Int goes
     * straight back to the caller, and the upload outcome arrives later through
     * AudioUploadCallback.onComplete.
     */
    fun uploadAudioFile(localFilePath: String, callback: AudioUploadCallback): Int =
        nativeUploadAudioFile(localFilePath, callback)

    fun toMeetingDetail(payload: DetailPayload): MeetingDetail {
        // The transcript count comes from transcriptResultTexts. The other transcript arrays are
        // indexed directly, so each must be at least that long.
        val transcriptCount = payload.transcriptResultTexts.size
        val transcripts = ArrayList<Transcript>(transcriptCount)
        // 词按段落依次扁平存放，wordOffset 为当前段落第一个词的下标
        var wordOffset = 0
        for (i in 0 until transcriptCount) {
            // A missing count reads as 0 through getOrElse, so a short transcriptWordCounts array
            // gives later paragraphs no words instead of throwing.
            val wordCount = payload.transcriptWordCounts.getOrElse(i) { 0 }
            val words: List<ResultWord> = if (wordCount > 0) {
                val list = ArrayList<ResultWord>(wordCount)
                for (j in 0 until wordCount) {
                    // With counts [2, 0, 3], paragraph 0 gets words 0-1, paragraph 1 gets none and
                    // paragraph 2 gets words 2-4. A word index past the arrays yields empty text
                    // with 0 ms times.
                    val index = wordOffset + j
                    val text = payload.wordTexts.getOrElse(index) { "" }
                    val startMs = payload.wordStartMs.getOrElse(index) { 0L }
                    val endMs = payload.wordEndMs.getOrElse(index) { 0L }
                    list.add(ResultWord(startMs, endMs, text))
                }
                list
            } else {
                emptyList()
            }
            // Advanced after every paragraph, including empty ones, so later paragraphs still
            // start at the right flat index.
            wordOffset += wordCount
            transcripts.add(
                Transcript(
                    payload.transcriptResultTexts[i],
                    payload.transcriptSpeakerNames[i],
                    payload.transcriptOffsetTimeMs[i],
                    words,
                    payload.transcriptTranslatedTexts[i],
                    payload.transcriptSpeakerIds[i],
                    payload.transcriptParagraphIds[i],
                    payload.transcriptSegmentIndexes[i],
                    payload.transcriptSentenceIds[i]
                )
            )
        }

        // Each summary pairs content with its translated content by index, so both arrays must
        // match in length.
        val summaryCount = payload.summaryContentMarkdowns.size
        val summaries = ArrayList<MeetingSummary>(summaryCount)
        for (i in 0 until summaryCount) {
            summaries.add(
                MeetingSummary(
                    payload.summaryContentMarkdowns[i],
                    payload.summaryTranslatedContentMarkdowns[i]
                )
            )
        }

        val todoCount = payload.todoIds.size
        val todos = ArrayList<Todo>(todoCount)
        for (i in 0 until todoCount) {
            val completedAtMs = if (payload.todoHasCompletedAt[i] != 0) payload.todoCompletedAtMs[i] else 0L
            todos.add(
                Todo(
                    payload.todoCreatedAtMs[i],
                    completedAtMs,
                    payload.todoUpdatedAtMs[i],
                    payload.todoStatuses[i],
                    payload.todoTypes[i],
                    payload.todoIds[i],
                    payload.todoNames[i],
                    payload.todoTranslatedNames[i]
                )
            )
        }

        val annotationCount = payload.annotationIds.size
        val annotations = ArrayList<SelreTraAnnotation>(annotationCount)
        // Every annotation gets payload.id as its record id, because the payload carries no
        // per-annotation record field.
        for (i in 0 until annotationCount) {
            annotations.add(
                SelreTraAnnotation(
                    payload.annotationIds[i],
                    payload.id,
                    payload.annotationTexts[i],
                    payload.annotationStartTimeMs[i],
                    payload.annotationEndTimeMs[i],
                    payload.annotationCreatedAtMs[i],
                    payload.annotationUpdatedAtMs[i]
                )
            )
        }

        // The edited flags arrive as Ints and become Booleans, so any non-zero value counts as
        // edited.
        return MeetingDetail(
            payload.id,
            payload.title,
            payload.summary,
            payload.sourceType,
            payload.durationSeconds,
            payload.status,
            payload.audioUrl,
            payload.feedbackState,
            transcripts,
            summaries,
            todos,
            annotations,
            payload.targetLanguage,
            payload.translationDisplayMode,
            payload.transcriptEdited != 0,
            payload.summaryEdited != 0
        )
    }

    /**
     * Regroups the parallel arrays delivered to NativeListCallback.onListResult. The length comes
     * from ids, and every other array must be at least as long.
     */
    fun toMeetingRecords(
        ids: Array<String>,
        titles: Array<String>,
        summaries: Array<String>,
        meetingStartTimes: Array<String>,
        meetingEndTimes: Array<String>,
        sourceTypes: IntArray,
        durationSeconds: IntArray,
        statuses: IntArray,
        updatedAtMs: LongArray
    ): ArrayList<MeetingRecord> {
        val records = ArrayList<MeetingRecord>(ids.size)
        for (i in ids.indices) {
            // MeetingRecord takes the source type before the start and end times, unlike this
            // function's parameter order.
            records.add(
                MeetingRecord(
                    ids[i], titles[i], summaries[i], sourceTypes[i], meetingStartTimes[i],
                    meetingEndTimes[i], durationSeconds[i], statuses[i], updatedAtMs[i]
                )
            )
        }
        return records
    }

    @Volatile
    private var summaryOwner: Any? = null

    /**
     * A new registration replaces both the owner and the native listener, so the previous owner's
     * listener stops receiving events.
     */
    @Synchronized
    fun registerSummaryDone(owner: Any, listener: SummaryDoneListener) {
        summaryOwner = owner
        nativeSetSummaryDoneListener(listener)
    }

    @Synchronized
    fun unregisterSummaryDone(owner: Any) {
        // The identity check means a stale owner can't remove a newer listener. If A registers,
        // then B registers, then A unregisters, B's listener stays installed.
        if (summaryOwner === owner) {
            summaryOwner = null
            nativeSetSummaryDoneListener(null)
        }
    }

    /**
     * Unlike the summary-done listener, no owner is tracked here: any caller can replace the
     * listener, and passing null clears it.
     */
    fun setSummaryDeltaListener(listener: SummaryDeltaListener?) =
        nativeSetSummaryDeltaListener(listener)

    /**
     * Same single-slot rule: the latest callback wins, and null removes it.
     */
    fun setRecordingCallback(callback: NativeRecordingCallback?) =
        nativeSetRecordingCallback(callback)

    fun setOfflineCallbacks(callback: OfflineTaskCallback) =
        nativeSetOfflineCallbacks(callback)

    // ---- native 回调接口 ----

    interface NativeRecordingCallback {
        // The sessionId in these events is the kind of value releaseSession and nativeDisconnect
        // take.
        fun onError(sessionId: Long, errorCode: Int, errorMessage: String)
        fun onCoreStateChange(sessionId: Long, state: Int)
        fun onConnectionWarning(sessionId: Long, code: Int, retryCount: Int, maxRetries: Int, message: String)
        // The three arrays are parallel: index i of each describes the same sentence.
        fun onTranslationDelta(sentenceIds: Array<String>, translationStates: IntArray, sentenceIndexes: IntArray)
        fun onParagraphDone(paragraphId: String, segmentIndex: Long)
        // words, wordStartMs and wordEndMs share indexes, so word i spans wordStartMs[i] to
        // wordEndMs[i].
        fun onAsrDelta(
            paragraphId: String,
            sentenceId: Int,
            startTimeMs: Long,
            resultText: String,
            translatedText: String,
            speakerId: String,
            stage: Int,
            endTimeMs: Long,
            words: Array<String>,
            wordStartMs: LongArray,
            wordEndMs: LongArray
        )
        fun onSummaryCreated(summary: String)
        fun onSummaryDone(summary: String)
        fun onRecordResumed(recordId: String)
        fun onRecordCreated(recordId: String, createdAtMs: Long)
    }

    /**
     * Installed through setOfflineCallbacks. onFailed carries no record id, so callers match
     * failures by fileUrl.
     */
    interface OfflineTaskCallback {
        fun onCreated(recordId: String, fileUrl: String)
        fun onDone(recordId: String, fileUrl: String)
        fun onFailed(fileUrl: String, code: Int, message: String)
    }

    /**
     * The arguments between code and resultCursor match toMeetingRecords' parameters one for one;
     * the paging state follows them.
     */
    interface NativeListCallback {
        fun onListResult(
            code: Int,
            ids: Array<String>,
            titles: Array<String>,
            summaries: Array<String>,
            meetingStartTimes: Array<String>,
            meetingEndTimes: Array<String>,
            sourceTypes: IntArray,
            durationSeconds: IntArray,
            statuses: IntArray,
            updatedAtMs: LongArray,
            resultCursor: String,
            hasMore: Boolean,
            isLast: Boolean
        )
    }

    /**
     * isEnd marks the last callback for a request; the failure paths in this object always pass
     * true.
     */
    interface NativeDetailCallback {
        fun onDetailResult(code: Int, payload: DetailPayload?, isEnd: Boolean)
    }

    /**
     * Parallel-array payload filled in by the native layer.
     */
    class DetailPayload {
        @JvmField var id: String = ""
        @JvmField var title: String = ""
        @JvmField var summary: String = ""
        @JvmField var sourceType: Int = 0
        @JvmField var durationSeconds: Int = 0
        @JvmField var status: Int = 0
        @JvmField var audioUrl: String = ""
        @JvmField var feedbackState: Int = 0
        @JvmField var targetLanguage: String = ""
        @JvmField var translationDisplayMode: Int = 0
        @JvmField var transcriptEdited: Int = 0
        @JvmField var summaryEdited: Int = 0

        /**
         * Transcript arrays are parallel: index i in each describes the same paragraph, and
         * toMeetingDetail takes the count from transcriptResultTexts.
         */
        @JvmField var transcriptResultTexts: Array<String> = emptyArray()
        @JvmField var transcriptSpeakerNames: Array<String> = emptyArray()
        @JvmField var transcriptSpeakerIds: Array<String> = emptyArray()
        @JvmField var transcriptParagraphIds: Array<String> = emptyArray()
        @JvmField var transcriptTranslatedTexts: Array<String> = emptyArray()
        @JvmField var transcriptOffsetTimeMs: LongArray = longArrayOf()
        @JvmField var transcriptSegmentIndexes: IntArray = intArrayOf()
        @JvmField var transcriptSentenceIds: IntArray = intArrayOf()

        // Flattened words; per-transcript counts in transcriptWordCounts.
        @JvmField var wordTexts: Array<String> = emptyArray()
        /**
         * wordStartMs and wordEndMs share indexes with wordTexts.
         */
        @JvmField var wordStartMs: LongArray = longArrayOf()
        @JvmField var wordEndMs: LongArray = longArrayOf()
        @JvmField var transcriptWordCounts: IntArray = intArrayOf()

        // Summaries
        @JvmField var summaryContentMarkdowns: Array<String> = emptyArray()
        /**
         * Indexed alongside summaryContentMarkdowns, one translation per summary.
         */
        @JvmField var summaryTranslatedContentMarkdowns: Array<String> = emptyArray()

        // Todos
        @JvmField var todoIds: Array<String> = emptyArray()
        @JvmField var todoNames: Array<String> = emptyArray()
        @JvmField var todoTranslatedNames: Array<String> = emptyArray()
        @JvmField var todoStatuses: IntArray = intArrayOf()
        @JvmField var todoTypes: IntArray = intArrayOf()
        @JvmField var todoHasCompletedAt: IntArray = intArrayOf()
        @JvmField var todoCreatedAtMs: LongArray = longArrayOf()
        @JvmField var todoCompletedAtMs: LongArray = longArrayOf()
        @JvmField var todoUpdatedAtMs: LongArray = longArrayOf()

        // Annotations
        @JvmField var annotationIds: Array<String> = emptyArray()
        @JvmField var annotationTexts: Array<String> = emptyArray()
        @JvmField var annotationStartTimeMs: LongArray = longArrayOf()
        @JvmField var annotationEndTimeMs: LongArray = longArrayOf()
        @JvmField var annotationCreatedAtMs: LongArray = longArrayOf()
        /**
         * Annotation arrays are parallel and sized by annotationIds in toMeetingDetail.
         */
        @JvmField var annotationUpdatedAtMs: LongArray = longArrayOf()
    }

    /**
     * Parallel arrays filled by the native search; index i in each describes the same meeting, and
     * searchRecords sizes its result by meetingIds.
     */
    class SearchPayload {
        @JvmField var meetingIds: Array<String> = emptyArray()
        @JvmField var titles: Array<String> = emptyArray()
        @JvmField var annotations: Array<String> = emptyArray()
        @JvmField var manualTodos: Array<String> = emptyArray()
        @JvmField var aiSummaries: Array<String> = emptyArray()
        @JvmField var transcripts: Array<String> = emptyArray()
        @JvmField var aiTodos: Array<String> = emptyArray()
        @JvmField var hasTitleHit: BooleanArray = booleanArrayOf()
        @JvmField var hasAnnotationHit: BooleanArray = booleanArrayOf()
        @JvmField var hasManualTodoHit: BooleanArray = booleanArrayOf()
        @JvmField var hasAiSummaryHit: BooleanArray = booleanArrayOf()
        @JvmField var hasTranscriptHit: BooleanArray = booleanArrayOf()
        @JvmField var hasAiTodoHit: BooleanArray = booleanArrayOf()
        @JvmField var meetingTimeMs: LongArray = longArrayOf()
    }

    /**
     * Result shape for queryRecordSummaryUnlocked, which returns the pair (code, unlockType).
     */
    interface NativeSummaryUnlockCallback {
        fun onSummaryUnlockResult(code: Int, unlockType: Int)
    }

    /**
     * One result code shared by all edit, delete, unlock, like, feedback and display-mode
     * requests.
     */
    interface NativeEditCallback {
        fun onEditResult(code: Int)
    }

    /**
     * The single completion report for uploadAudioFile, carrying a success flag, the cosAddress
     * and an error string.
     */
    interface AudioUploadCallback {
        fun onComplete(success: Boolean, cosAddress: String, error: String)
    }

    /**
     * Installed and cleared through setSummaryDeltaListener, with no owner tracking.
     */
    interface SummaryDeltaListener {
        fun onSummaryDelta(delta: String)
    }

    /**
     * Installed through registerSummaryDone, so only the current owner's unregister call removes
     * it.
     */
    interface SummaryDoneListener {
        fun onSummaryDone(recordId: String)
    }
}
