/*
 * Turns native engine callbacks into work posted to the service's main thread, mostly as task
 * objects and, for translations, as an inline block. Record creation and paragraph completion both
 * post a ParagraphCallback that differs only in its last argument (1 versus 0). Summary events
 * post a SummaryCallback with 0 or 1 as its first argument. State, error and connection-warning
 * callbacks go through only for handle 1; other handles are logged and dropped. The adapter writes
 * recordId and currentRecord on the service, and later reads currentRecord when translations
 * arrive.
 */
package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.ValueProvider
import app.tasks.CallbackTask
import selretra.data.AsrDelta
import selretra.data.ResultWord
import selretra.data.TranslationBatch
import selretra.data.TranslationItem
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * NativeRecordingCallback implementation anchored to [SelreTraService] state.
 *
 * Every callback is delivered on the main thread; session callbacks for handles
 * other than the recording session are ignored.
 * - onCoreStateChange -> CoreStateTask
 * - onError -> ErrorTask
 */
internal class EngineCallbackAdapter(private val service: SelreTraService) : SelreTraEngine.NativeRecordingCallback {

    /**
     * The service's recordId and a new RecordSession with an empty paragraph list are set right
     * away, before the ParagraphCallback is queued, so work that runs after this call already sees
     * the new record.
     */
    override fun onRecordCreated(recordId: String, timestamp: Long) {
        service.recordId = recordId
        val record = RecordSession(0)
        record.recordId = recordId
        record.paragraphs = arrayListOf()
        service.currentRecord = record

        service.runOnMainThread(ParagraphCallback(service, recordId, timestamp, 1))
    }

    override fun onRecordResumed(recordId: String) {
        service.runOnMainThread(ValueProvider(4))
    }

    override fun onAsrDelta(
        type: String,
        beginTime: Int,
        endTime: Long,
        result: String,
        speakerId: String,
        sentenceId: String,
        hasSpeakerId: Int,
        segmentIndex: Long,
        wordTexts: Array<String>,
        wordStarts: LongArray,
        wordEnds: LongArray
    ) {
        // Word times are matched to texts by position, and a text with no matching start or end
        // entry gets 0; for example, three texts with two starts give the third word a startTimeMs
        // of 0.
        val wordList = if (wordTexts.isEmpty()) {
            emptyList()
        } else {
            wordTexts.mapIndexed { index, wordText ->
                ResultWord(
                    startTimeMs = wordStarts.getOrElse(index) { 0L },
                    endTimeMs = wordEnds.getOrElse(index) { 0L },
                    text = wordText
                )
            }
        }
        // Fields are filled by position rather than by name: beginTime becomes index, endTime
        // becomes timeMs, hasSpeakerId equal to 1 sets hasBeginTimeMs, and segmentIndex becomes
        // beginTimeMs.
        val delta = AsrDelta(
            type = type,
            index = beginTime,
            timeMs = endTime,
            result = result,
            speakerId = speakerId,
            sentenceId = sentenceId,
            hasBeginTimeMs = hasSpeakerId == 1,
            beginTimeMs = segmentIndex,
            words = wordList
        )
        service.runOnMainThread(CallbackTask(6, service, delta))
    }

    override fun onCoreStateChange(sessionId: Long, coreState: Int) {
        // Handle 1 is the only value treated as the recording session, and the same check guards
        // onError and onConnectionWarning.
        if (sessionId != 1L) {
            Logger.d("SelreTraService", "onCoreStateChange: ignore non-recording session handle=$sessionId coreState=$coreState")
            return
        }
        service.runOnMainThread(CoreStateTask(sessionId, coreState, service))
    }
    /**
     * The logged segmentIndex is read on the calling thread, before the posted ParagraphCallback
     * runs.
     */
    override fun onParagraphDone(recordId: String, timestamp: Long) {
        Logger.i(
            "SelreTraService",
            "onParagraphDone: recordId=$recordId segmentIndex=${service.currentRecord?.segmentIndex}"
        )
        service.runOnMainThread(ParagraphCallback(service, recordId, timestamp, 0))
    }

    override fun onSummaryCreated(recordId: String) {
        service.runOnMainThread(SummaryCallback(0, service, recordId))
    }

    override fun onSummaryDone(recordId: String) {
        service.runOnMainThread(SummaryCallback(1, service, recordId))
    }

    override fun onError(sessionId: Long, code: Int, message: String) {
        if (sessionId != 1L) {
            Logger.w("SelreTraService", "onError: ignore non-recording session, cause=cancel_error handle=$sessionId code=$code")
            return
        }

        service.runOnMainThread(
            ErrorTask(code, service, message)
        )
    }

    override fun onConnectionWarning(
        sessionId: Long,
        warningType: Int,
        attempt: Int,
        maxAttempts: Int,
        message: String
    ) {
        if (sessionId != 1L) {
            Logger.d("SelreTraService", "onConnectionWarning: ignore non-recording session handle=$sessionId type=$warningType")
            return
        }
        service.runOnMainThread(ConnectionWarningTask(warningType, attempt, maxAttempts, message, service))
    }

    override fun onTranslationDelta(
        texts: Array<String>,
        indices: IntArray,
        partials: IntArray
    ) {
        // A partials entry of 0, or a missing entry, marks the item as partial; a missing indices
        // entry gives -1, which then matches only a sentence whose index is -1.
        val items = texts.mapIndexed { index, text ->
            TranslationItem(
                partial = partials.getOrElse(index) { 0 } == 0,
                index = indices.getOrElse(index) { -1 },
                text = text
            )
        }
        val batch = TranslationBatch(items)
        // The sentence updates and the broadcast run together in one posted block, so listeners
        // that receive the batch see translatedText already applied.
        service.runOnMainThread {
            // Each text goes to the live sentence of its index; texts with no sentence are skipped.
            for (item in items) {
                service.currentRecord?.sentences?.firstOrNull { it.index == item.index }?.translatedText = item.text
            }
            service.broadcaster.onNotice(batch)
        }
    }
}
