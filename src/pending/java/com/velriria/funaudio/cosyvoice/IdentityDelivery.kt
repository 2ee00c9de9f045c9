/*
 * Extension helpers that deliver identity changes to listeners on the main thread, write
 * translated text into transcript segments before notifying the session listener, and mark a
 * language row as selected or not.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.velriria.funaudio.cosyvoice.selretra.MemoSession
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraTranslationSheetFragment
import selretra.data.TranslationBatch

internal fun Entry.notifyOnMain(holders: List<ListenerHolder>, id: Long, change: IdentityChange) {
    val owner = this@notifyOnMain
    // Throws instead of delivering off the main thread, so callers must post to the main looper
    // first.
    if (Looper.myLooper() != Looper.getMainLooper()) throw IllegalStateException("Identity delivery must run on main")
    holders.forEach { holder ->
        val fresh = synchronized(lock) { owner.lastEventTimeMs == id && cache[holder.service] === holder }
        if (!fresh) { owner.logger.log(AccountIdentityState.Level.WARNING, "drop stale identity delivery taskId=$id"); return@forEach }
        // Listener exceptions and LinkageErrors are logged, so the remaining holders still receive
        // the change.
        try { holder.service(change) }
        catch (e: Exception) { owner.logger.log(AccountIdentityState.Level.ERROR, "identity listener failed taskId=$id error=${e.javaClass.simpleName}") }
        catch (e: LinkageError) { owner.logger.log(AccountIdentityState.Level.ERROR, "identity listener bridge unavailable taskId=$id") }
    }
}

// texts[i] belongs to the segment whose id is segmentIds[i]; missing ids match -1
internal fun MemoSession.applyTranslationDelta(texts: Array<String>, segmentIds: IntArray, batch: TranslationBatch) {
    for (index in texts.indices) {
        // If texts is longer than segmentIds, the extra entries look up id -1.
        val segmentId = segmentIds.getOrElse(index) { -1 }
        val doc = transcript
        if (doc != null) {
            val text = texts[index]
            // Only the first segment with a matching id is updated, and no match leaves the
            // transcript unchanged.
            doc.segments.firstOrNull { it.id == segmentId }?.text = text
        }
    }
    // The batch callback fires even without a transcript, but the change callback fires only when
    // one exists.
    listener?.onTranslationBatch(batch)
    val doc = transcript
    if (doc != null) {
        listener?.onTranscriptChanged(doc, "translationDelta")
    }
}

internal fun SelreTraTranslationSheetFragment.bindLanguageRow(option: TranslationLanguageOption, row: LinearLayout, check: ImageView) {
    val isSelected = option === selectedLanguage
    // 0 clears the background, and INVISIBLE keeps the check's layout space so rows stay aligned.
    row.setBackgroundResource(if (isSelected) 2131165388 else 0)
    check.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
}
