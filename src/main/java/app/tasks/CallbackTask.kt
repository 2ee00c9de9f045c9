/*
 * Carries out one deferred action, chosen in invoke() by kind, casting target and payload to the
 * types that branch expects, so a mismatched pair fails with ClassCastException. Kinds 0 to 4
 * report a failed update download, 5 installs the finished APK and updates or closes the update
 * dialog, and 6 merges a speech-recognition delta into the service's current record and then
 * notifies its broadcaster. Kinds 7 and 8 detach layout and window-insets listeners from a view, 9
 * refreshes the voice input screen and starts its flow, and any other kind toggles a review item's
 * star. Kind 8 edits the insets-listener map shared through EdgeToEdgeHelper under that map's
 * lock.
 */
package app.tasks

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ReviewItem
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.SentenceData
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.GlobalLayoutListener
import com.velriria.funaudio.cosyvoice.globalvoice.Permission
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdgeHelper
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import com.velriria.funaudio.cosyvoice.ui.activities.WeeklyDayDetailActivity
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment
import com.velriria.funaudio.cosyvoice.update.UpdateType
import selretra.data.AsrDelta
import installer.ApkInstaller
import callbacks.ActionCallback
import callbacks.BiCallback
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

// Runs one of several deferred actions; kind selects the action, target and payload are its inputs.
class CallbackTask(val kind: Int, val target: Any, val payload: Any) : ActionCallback {
    override fun invoke() {
        when (kind) {
            // Kinds 0 to 3 prefix the exception message with its category; a null message appears
            // as the text "null" in the template.
            0 -> (target as UpdateDownloadCallback).onDownloadFailed("Connection timeout: ${(payload as SocketTimeoutException).message}")
            1 -> (target as UpdateDownloadCallback).onDownloadFailed("DNS error: ${(payload as UnknownHostException).message}")
            2 -> (target as UpdateDownloadCallback).onDownloadFailed("SSL error: ${(payload as SSLException).message}")
            3 -> (target as UpdateDownloadCallback).onDownloadFailed("IO error: ${(payload as IOException).message}")
            // The fallback names the exception class, so IllegalStateException("x") is reported as
            // "IllegalStateException: x".
            4 -> (target as UpdateDownloadCallback).onDownloadFailed("${(payload as Exception).javaClass.simpleName}: ${payload.message}")
            5 -> {
                val cb = target as UpdateDownloadCallback
                val file = payload as File
                val path = file.absolutePath
                val exists = file.exists()
                val size = file.length()
                val fragment = cb.dialog as AppUpdateDialogFragment
                Logger.i("AppUpdateDialog", "onSuccess: apkFile=$path, exists=$exists, size=$size, isAdded=${fragment.isAdded}")
                val context = cb.aliases as Context
                // A fragment that is not attached cannot resolve strings, so this path only
                // installs, using the callback's own context, and leaves the dialog untouched.
                if (!fragment.isAdded) {
                    Logger.e("AppUpdateDialog", "onSuccess: fragment not added, attempting install anyway")
                    ApkInstaller.install(context, file)
                } else {
                    val statusMessage = fragment.getString(R.string.update_download_completed)
                    (cb.statusText as TextView).text = statusMessage
                    // Installs from the hosting activity when there is one, and otherwise from the
                    // callback's context.
                    val installed = ApkInstaller.install(fragment.activity ?: context, file)
                    Logger.i("AppUpdateDialog", "onSuccess: install triggered, result=$installed")
                    // A FORCE update keeps the dialog on screen; any other type dismisses it, and
                    // dismissAllowingStateLoss lets that happen even after state was saved.
                    if (fragment.updateType != UpdateType.FORCE) {
                        fragment.dismissAllowingStateLoss()
                    }
                }
            }
            6 -> {
                val svc = target as SelreTraService
                payload as AsrDelta
                // Sentences change only while a record is open, but the broadcaster calls below
                // still run without one.
                svc.currentRecord?.let {
                    val type = payload.type
                    // A sentence's start is the delta's explicit begin time when it has one, else
                    // the event time.
                    val currentSentenceMs = if (payload.hasBeginTimeMs) payload.beginTimeMs else payload.timeMs
                    // Zero means no first word; the checks below treat it as unknown and keep the
                    // stored value.
                    val firstWordMs = payload.words.firstOrNull()?.startTimeMs ?: 0L
                    val sentenceText = payload.result
                    val speaker = payload.speakerId
                    val index = payload.index
                    val timeMs = payload.timeMs

                    when (type) {
                        "SentenceBegin" -> {
                            // A repeated begin for the same index replaces the old sentence, which
                            // resets its text and times; a new index is appended.
                            val existingIdx = it.sentences.indexOfFirst { s -> s.index == index }
                            val newSentence = SentenceData(index, sentenceText, speaker, currentSentenceMs, segmentIndex = it.segmentIndex)
                            if (existingIdx >= 0) it.sentences[existingIdx] = newSentence
                            else it.sentences.add(newSentence)
                        }
                        "TranscriptionResultChanged" -> {
                            // A change for an index with no begun sentence is dropped.
                            val s = it.sentences.find { s -> s.index == index }
                            if (s != null) {
                                s.text = sentenceText
                                // During interim results the end time only moves forward: with a
                                // stored 1200 and a delta of 900, it stays 1200.
                                if (timeMs > s.endTimeMs) s.endTimeMs = timeMs
                                if (firstWordMs > 0) s.firstWordStartMs = firstWordMs
                            }
                        }
                        "SentenceEnd" -> {
                            val s = it.sentences.find { s -> s.index == index }
                            if (s != null) {
                                s.text = sentenceText
                                s.isFinal = true
                                // Unlike interim results, the end event sets any positive time,
                                // even one earlier than the stored end.
                                if (timeMs > 0) s.endTimeMs = timeMs
                                if (firstWordMs > 0) s.firstWordStartMs = firstWordMs
                                if (speaker.isNotEmpty()) s.speakerId = speaker
                                // The begin time is filled from this event only when it was never
                                // set.
                                if (s.beginTimeMs == 0L && currentSentenceMs > 0) s.beginTimeMs = currentSentenceMs
                            } else {
                                // An end with no matching begin still records the sentence, taking
                                // its begin, end and first-word times from this event.
                                it.sentences.add(SentenceData(index, sentenceText, speaker, currentSentenceMs, timeMs, firstWordMs, segmentIndex = it.segmentIndex))
                            }
                        }
                    }
                }
                val broadcaster = svc.broadcaster
                // Annotations are reported for every delta, with or without a record.
                broadcaster?.onAnnotationsChanged(payload)
                val record = svc.currentRecord
                // The record update is sent only when both the record and a broadcaster exist.
                if (record != null && broadcaster != null) {
                    broadcaster.onRecordUpdated(record, "asrDelta")
                }
            }
            7 -> {
                val view = target as View
                // Removing a listener from an observer that is no longer alive throws, so the call
                // is skipped in that case.
                if (view.viewTreeObserver.isAlive)
                    view.viewTreeObserver.removeOnGlobalLayoutListener(payload as GlobalLayoutListener)
            }
            8 -> {
                val view = target as View
                val listener = payload as BiCallback
                // The map is locked so that this read, removal and possible clear happen as one
                // step.
                synchronized(EdgeToEdgeHelper.insetListeners) {
                    EdgeToEdgeHelper.insetListeners[view]?.let { list ->
                        list.remove(listener)
                        // No callbacks left for this view: drop its insets listener.
                        if (list.isEmpty()) {
                            EdgeToEdgeHelper.insetListeners.remove(view)
                            ViewCompat.setOnApplyWindowInsetsListener(view, null)
                        }
                    }
                }
            }
            9 -> {
                val act = target as GlobalVoiceInputActivity
                // The UI is refreshed with the current rules before the flow starts.
                act.updateUi(act.currentRules())
                act.startFlow(payload as Permission)
            }
            else -> {
                val act = target as WeeklyDayDetailActivity
                val item = payload as ReviewItem
                val id = item.summaryId
                // A starred item is unfocused, and an unstarred one is added with its content;
                // both return 0 on success.
                val rc = if (item.starred) DailyReviewApi.unfocusBySource(1, id)
                         else DailyReviewApi.addAttention(1, id, item.content)
                // A nonzero code shows an error toast, and only success reloads the summary.
                if (rc != 0) {
                    Logger.e("WeeklyDayDetail", "toggleStar failed rc=${rc} id=${id}")
                    ToastUtils.showResourceText(act, R.string.toast_operation_failed, style = ToastUtils.Style.ERROR)
                } else act.loadSummary()
            }
        }
    }
}
