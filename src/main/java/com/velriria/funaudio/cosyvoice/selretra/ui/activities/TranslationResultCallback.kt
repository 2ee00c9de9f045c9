/*
 * Bridges translation results from the engine to the detail screen. The poster records which
 * record, request sequence and language it serves, and re-posts every answer to the main looper as
 * a HistoryDetailShowListener.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.os.Handler
import android.os.Looper
import selretra.data.MeetingDetail

/** A translation request's answers: the detail with the translation so far, the last one with isEnd. */
interface TranslationResultCallback {
    fun onDetailResult(code: Int, detail: MeetingDetail?, isEnd: Boolean)
}

/** Hands each answer of the request [seq] for [targetLanguage] to the detail on the main thread. */
class TranslationResultPoster(
    val activity: SelreTraDetailActivity,
    val recordId: String,
    val seq: Long,
    val targetLanguage: String
) : TranslationResultCallback {
    override fun onDetailResult(code: Int, detail: MeetingDetail?, isEnd: Boolean) {
        // Each answer is posted to the main queue as it arrives.
        Handler(Looper.getMainLooper()).post(
            HistoryDetailShowListener(activity, recordId, seq, isEnd, code, detail, targetLanguage)
        )
    }
}
