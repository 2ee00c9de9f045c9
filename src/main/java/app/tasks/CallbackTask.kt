package app.tasks

import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.SentenceData
import selretra.data.AsrDelta
import callbacks.ActionCallback

// Runs one of several deferred actions; kind selects the action, target and payload are its inputs.
// Build copy: only kind 6 (the memo service's speech deltas); the whole class is in src/pending.
class CallbackTask(val kind: Int, val target: Any, val payload: Any) : ActionCallback {
    override fun invoke() {
        when (kind) {
            else -> {
                val svc = target as SelreTraService
                payload as AsrDelta
                svc.currentRecord?.let {
                    val type = payload.type
                    // Prefers the explicit sentence begin time; without it the delta's own time
                    // stands in, so a missing begin falls back to when the event was stamped.
                    val currentSentenceMs = if (payload.hasBeginTimeMs) payload.beginTimeMs else payload.timeMs
                    // Zero when the delta carries no words; the updates below skip zero so an
                    // empty word list never clears a known first-word start.
                    val firstWordMs = payload.words.firstOrNull()?.startTimeMs ?: 0L
                    val sentenceText = payload.result
                    val speaker = payload.speakerId
                    val index = payload.index
                    val timeMs = payload.timeMs

                    when (type) {
                        "SentenceBegin" -> {
                            // Replaces rather than appends when the index repeats, so a resent
                            // SentenceBegin never duplicates a sentence.
                            val existingIdx = it.sentences.indexOfFirst { s -> s.index == index }
                            val newSentence = SentenceData(index, sentenceText, speaker, currentSentenceMs, segmentIndex = it.segmentIndex)
                            if (existingIdx >= 0) it.sentences[existingIdx] = newSentence
                            else it.sentences.add(newSentence)
                        }
                        "TranscriptionResultChanged" -> {
                            // Partial results for an index with no sentence yet are dropped.
                            val s = it.sentences.find { s -> s.index == index }
                            if (s != null) {
                                s.text = sentenceText
                                // End time only moves forward, so a late or reordered partial
                                // result cannot shorten a sentence.
                                if (timeMs > s.endTimeMs) s.endTimeMs = timeMs
                                if (firstWordMs > 0) s.firstWordStartMs = firstWordMs
                            }
                        }
                        "SentenceEnd" -> {
                            val s = it.sentences.find { s -> s.index == index }
                            if (s != null) {
                                s.text = sentenceText
                                s.isFinal = true
                                // A final end time overrides any earlier one, including a larger
                                // partial value, unless it is zero.
                                if (timeMs > 0) s.endTimeMs = timeMs
                                if (firstWordMs > 0) s.firstWordStartMs = firstWordMs
                                if (speaker.isNotEmpty()) s.speakerId = speaker
                                // Only fills a begin time that is still unset; an earlier
                                // SentenceBegin value is kept.
                                if (s.beginTimeMs == 0L && currentSentenceMs > 0) s.beginTimeMs = currentSentenceMs
                            } else {
                                // SentenceEnd can arrive for an index never opened by
                                // SentenceBegin; the sentence is then created already carrying its
                                // end time and first-word start.
                                it.sentences.add(SentenceData(index, sentenceText, speaker, currentSentenceMs, timeMs, firstWordMs, segmentIndex = it.segmentIndex))
                            }
                        }
                    }
                }
                // Broadcast happens even with no current record; the annotation callback still
                // sees the delta, while the record update needs both a record and a broadcaster.
                val broadcaster = svc.broadcaster
                broadcaster?.onAnnotationsChanged(payload)
                val record = svc.currentRecord
                if (record != null && broadcaster != null) {
                    broadcaster.onRecordUpdated(record, "asrDelta")
                }
            }
        }
    }
}
