package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlin.coroutines.resume
import selretra.data.MeetingRecord
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 核心引擎 JNI 封装单例。
 * 所有实时 ASR 数据通过 [NativeRecordingCallback] 回调。
 * Build copy: the live recording calls only; the whole object is in src/pending until the memo
 * list and detail screens join.
 */
object SelreTraEngine {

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

    @JvmStatic
    private external fun nativeStartRecording(meetingTitle: String): Boolean
    @JvmStatic
    private external fun nativeStopRecording()
    @JvmStatic
    private external fun nativeResumeRecording(meetingId: String): Boolean
    @JvmStatic
    private external fun nativeFinishRecording(meetingId: String): Boolean
    @JvmStatic
    private external fun nativeDisconnect(sessionId: Long)
    @JvmStatic
    private external fun nativeGetState(): Int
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
    private external fun nativeSwitchLanguage(sourceLanguage: String, targetLanguage: String)
    @JvmStatic
    private external fun nativeSetRecordingCallback(callback: NativeRecordingCallback?)

    // ---- 公开方法 ----

    fun configure(audioLanguage: String, targetLanguage: String) {
        nativeConfigure("", "", "opus", 16000, audioLanguage, targetLanguage)
    }

    fun startRecording(title: String): Boolean = nativeStartRecording(title)
    fun stopRecording() = nativeStopRecording()
    fun resumeRecording(recordId: String) {
        nativeResumeRecording(recordId)
    }
    fun finishRecording(recordId: String): Boolean = nativeFinishRecording(recordId)
    fun disconnect() = nativeDisconnect(1)
    fun getState(): Int = nativeGetState()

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

    fun switchLanguage(audioLanguage: String, targetLanguage: String) =
        nativeSwitchLanguage(audioLanguage, targetLanguage)

    fun setRecordingCallback(callback: NativeRecordingCallback?) =
        nativeSetRecordingCallback(callback)

    private external fun nativeQueryRecordList(cursor: String, pageSize: Int, queryType: Int, callback: NativeListCallback): Int

    fun queryRecordListStreaming(
        cursor: String,
        sizePerPage: Int,
        queryType: Int,
        callback: (Int, List<MeetingRecord>, String, Boolean, Boolean) -> Unit
    ) {
        val rc = nativeQueryRecordList(cursor, sizePerPage, queryType, ListResultForwarder(callback))
        if (rc < 0) {
            Logger.w("SelreTraEngine", "queryRecordListStreaming submit failed cause=native rc=$rc")
            callback(rc, emptyList(), "", false, true)
        }
    }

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
            records.add(
                MeetingRecord(
                    ids[i], titles[i], summaries[i], sourceTypes[i], meetingStartTimes[i],
                    meetingEndTimes[i], durationSeconds[i], statuses[i], updatedAtMs[i]
                )
            )
        }
        return records
    }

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

    // ---- native 回调接口 ----

    interface NativeRecordingCallback {
        fun onError(sessionId: Long, errorCode: Int, errorMessage: String)
        fun onCoreStateChange(sessionId: Long, state: Int)
        fun onConnectionWarning(sessionId: Long, code: Int, retryCount: Int, maxRetries: Int, message: String)
        fun onTranslationDelta(sentenceIds: Array<String>, translationStates: IntArray, sentenceIndexes: IntArray)
        fun onParagraphDone(paragraphId: String, segmentIndex: Long)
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

    interface NativeEditCallback {
        fun onEditResult(code: Int)
    }
}
