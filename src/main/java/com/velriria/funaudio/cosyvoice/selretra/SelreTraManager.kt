/*
 * Passes a batch of held-back annotations to the engine in one suspending edit call and hands its
 * result code to a callback.
 */
package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation

/** Memo record operations that the recording session hands on to the engine. */
object SelreTraManager {
    /**
     * Writes the markers held back while recording to their record through the engine, then
     * reports the engine's result code; an empty list is a no-op that reports 0.
     */
    suspend fun clearDelayedAnnotations(annotations: List<SelreTraAnnotation>, done: (Int) -> Unit) {
        if (annotations.isEmpty()) return done(0)
        // The whole batch is filed under the first annotation's meetingId and sent as a fresh
        // ArrayList copy.
        done(SelreTraEngine.editAnnotations(annotations.first().meetingId, ArrayList(annotations)))
    }
}
