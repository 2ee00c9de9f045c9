/*
 * Forwards each SelreTraListener callback to every entry in service.listeners in iteration order,
 * passing the arguments through unchanged and adding no filtering or threading of its own.
 */
package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import selretra.data.AsrDelta
import selretra.data.TranslationBatch

/**
 * Fans every SelreTraListener event out to the listeners registered on the service, so the service
 * can fire an event once.
 */
internal class ListenerBroadcaster(private val service: SelreTraService) : SelreTraListener {
    override fun onReset() {
        // service.listeners is read fresh on each event, so listeners added or removed take effect
        // from the next event; with no listeners the call does nothing.
        for (listener in service.listeners) {
            // A listener that throws stops delivery to the listeners after it, since no call is
            // guarded.
            listener.onReset()
        }
    }
    override fun onStateChanged(state: RecordingState) {
        for (listener in service.listeners) {
            listener.onStateChanged(state)
        }
    }
    override fun onNotice(batch: TranslationBatch) {
        for (listener in service.listeners) {
            listener.onNotice(batch)
        }
    }
    override fun onSummaryCreated(recordId: String) {
        for (listener in service.listeners) {
            listener.onSummaryCreated(recordId)
        }
    }
    override fun onSummaryDone(recordId: String) {
        for (listener in service.listeners) {
            listener.onSummaryDone(recordId)
        }
    }
    override fun onAnnotationsChanged(delta: AsrDelta) {
        for (listener in service.listeners) {
            listener.onAnnotationsChanged(delta)
        }
    }

    override fun onParagraphDone(
        recordId: String,
        timestamp: Long
    ) {
        for (listener in service.listeners) {
            listener.onParagraphDone(recordId, timestamp)
        }
    }

    /**
     * All four values are passed on as received; speakerId is an Int here, while SentenceData
     * holds it as a String.
     */
    override fun onSentenceFinished(
        text: String,
        speakerId: Int,
        segmentIndex: Int,
        sentenceIndex: Int
    ) {
        for (listener in service.listeners) {
            listener.onSentenceFinished(text, speakerId, segmentIndex, sentenceIndex)
        }
    }

    override fun onRecordCreated(recordId: String, timestamp: Long) {
        for (listener in service.listeners) {
            listener.onRecordCreated(recordId, timestamp)
        }
    }

    override fun onDurationChanged(
        durationRecorded: Long
    ) {
        for (listener in service.listeners) {
            listener.onDurationChanged(durationRecorded)
        }
    }

    override fun onSegmentChanged(segmentIndex: Int) {
        for (listener in service.listeners) {
            listener.onSegmentChanged(segmentIndex)
        }
    }

    /**
     * Every listener receives the same RecordSession instance, so a change one listener makes is
     * seen by the listeners after it.
     */
    override fun onRecordUpdated(
        record: RecordSession,
        type: String
    ) {
        for (listener in service.listeners) {
            listener.onRecordUpdated(record, type)
        }
    }
}
