/*
 * Click handler for the recording screen; mode picks the action: add a time marker, open the
 * translation-language picker, minimize to the floating bar, toggle pause/resume, or finish. To
 * add a marker, it reads the service's recordId, currentRecord sentences and recordedSeconds and
 * derives an anchor and an end reference. It appends the annotation to the service's
 * pendingAnnotations and persists it once a record id exists. It then restarts the service's
 * pending timeout task, refreshes the transcript adapter and opens the marker sheet. Pause, resume
 * and finish branch on the service state's ordinal. Mode 2 and any value above 5 do nothing.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.view.View
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.AnnotationCreation
import com.velriria.funaudio.cosyvoice.selretra.AnnotationData
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.MarkTarget
import com.velriria.funaudio.cosyvoice.selretra.ServiceTimeoutTask
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.TranslationLanguagePickerBottomSheet
import java.util.UUID

/**
 * Build copy: only modes 0 (add marker), 1 (language picker), 3 (minimize), 4 (pause / resume)
 * and 5 (finish); the other buttons of the recording page are in the full file in src/pending.
 */
class RecordClickListener(
    private val activity: NewRecordActivity,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                Stat.track(
                    "click", 110,
                    mapOf("position" to "new_record_marker_add")
                )
                val svc = activity.service
                // - 点击时基于当前 record / sentences / 当前 recordedSeconds 计算候选目标
                // - 派生 anchorMs / endRef，并由 AnnotationCreation 统一输出
                // - prefill 文本取锚点所在句
                val annotations = svc.pendingAnnotations
                // Without a record id, clickMs is forced to 0, so every marker would land at
                // anchor 0. Reusing the first anchor-0 annotation stops repeated clicks from
                // piling up duplicates before the id arrives.
                val existingAnchor = if (svc.recordId.isEmpty()) {
                    annotations.firstOrNull { it.anchorMs == 0L }
                } else {
                    null
                }
                val creation = if (existingAnchor != null) {
                    Logger.i("SelreTraService", "addAnnotation: recordId not ready & anchor exists, keep single")
                    // A reused annotation gets an empty prefill and is not persisted again, and
                    // the timeout is not reset. Only the adapter refresh and marker sheet below
                    // still run.
                    AnnotationCreation(existingAnchor, "")
                } else {
                    // clickMs is recordedSeconds scaled to milliseconds, so it has one-second
                    // steps; e.g. 12 seconds gives 12000.
                    val clickMs: Long = if (svc.recordId.isEmpty()) 0L else svc.recordedSeconds * 1000L
                    var target: MarkTarget? = null
                    if (svc.recordId.isNotEmpty()) {
                        val sentences = svc.currentRecord?.sentences
                        if (sentences != null) {
                            // Blank sentences are dropped, so the target and its neighbours are
                            // positions in this filtered list, not in the original sentences.
                            val nonBlank = sentences.filter { it.text.trim().isNotEmpty() }
                            if (nonBlank.isNotEmpty()) {
                                val lastFinalIndex = nonBlank.indexOfLast { it.isFinal }
                                // The last final sentence is preferred; when none is final yet,
                                // the last non-blank sentence (still in progress) is used. reason
                                // records which case applied.
                                val targetIndex = if (lastFinalIndex >= 0) lastFinalIndex else nonBlank.size - 1
                                val reason = if (lastFinalIndex >= 0) "last_final" else "no_final_use_current"
                                val sentence = nonBlank[targetIndex]
                                // A firstWordStartMs of zero or below is treated as unset and
                                // falls back to beginTimeMs.
                                var begin = sentence.firstWordStartMs
                                if (begin <= 0L) {
                                    begin = sentence.beginTimeMs
                                }
                                // A missing neighbour yields 0, which the checks below read as "no
                                // bound".
                                val prevEnd = nonBlank.getOrNull(targetIndex - 1)?.endTimeMs ?: 0L
                                val nextBegin = nonBlank.getOrNull(targetIndex + 1)?.beginTimeMs ?: 0L
                                // startRef is pushed past the previous sentence's end so the range
                                // does not overlap it; e.g. begin 4000 and prevEnd 4200 give 4200.
                                var startRef = maxOf(begin, prevEnd)
                                if (startRef < 0L) {
                                    startRef = 0L
                                }
                                // If startRef already reaches the next sentence's begin, no target
                                // is derived. A nextBegin of 0 (no next sentence, or unknown
                                // begin) never blocks.
                                if (nextBegin <= 0L || startRef < nextBegin) {
                                    // endRef is the smallest candidate strictly after startRef
                                    // among the click time, this sentence's end and the next
                                    // sentence's begin. E.g. startRef 4200, clickMs 12000, end
                                    // 6000 and next begin 6500 give 6000.
                                    val candidates = arrayListOf(clickMs)
                                    if (sentence.endTimeMs > 0L) {
                                        candidates.add(sentence.endTimeMs)
                                    }
                                    val next = nonBlank.getOrNull(targetIndex + 1)
                                    if (next != null && next.beginTimeMs > 0L) {
                                        candidates.add(next.beginTimeMs)
                                    }
                                    val endRef = candidates.filter { it > startRef }.minOrNull()
                                    // When every candidate is at or before startRef, e.g. a click
                                    // before startRef with no known end, target stays null and the
                                    // click time is used instead.
                                    if (endRef != null) {
                                        // The anchor is the integer midpoint of the range; in the
                                        // example, (6000 - 4200) / 2 + 4200 = 5100. sentence.index
                                        // is the sentence's own field, not its position in
                                        // nonBlank.
                                        target = MarkTarget(
                                            startRef, endRef,
                                            (endRef - startRef) / 2 + startRef, reason, sentence.index
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // This only logs. It separates a failed derivation despite existing text from
                    // having no text yet; nothing is logged while recordId is empty.
                    if (target == null && svc.recordId.isNotEmpty()) {
                        val sentences = svc.currentRecord?.sentences
                        if (sentences != null && sentences.any { it.text.trim().isNotEmpty() }) {
                            Logger.w(
                                "SelreTraService",
                                "addAnnotation: mark target degraded, fallback to click time clickMs=$clickMs"
                            )
                        } else {
                            Logger.i(
                                "SelreTraService",
                                "addAnnotation: no sentences yet, fallback to click time clickMs=$clickMs"
                            )
                        }
                    }
                    // With no target, anchor and endRef both equal clickMs, giving a zero-length
                    // mark.
                    val anchorMs = target?.anchorMs ?: clickMs
                    val endRef = target?.endRef ?: clickMs
                    // 命中锚点所在句；锚点早于所有句子时取第一句
                    val hit = svc.currentRecord?.sentences?.let { sentences ->
                        val nonBlank = sentences.filter { it.text.trim().isNotEmpty() }
                        var found = nonBlank.firstOrNull()
                        for (i in nonBlank.indices) {
                            val begin = nonBlank[i].beginTimeMs
                            // The last sentence is bounded by Long.MAX_VALUE, so any anchor at or
                            // after its begin matches it.
                            val nextBegin = if (i < nonBlank.size - 1) nonBlank[i + 1].beginTimeMs else Long.MAX_VALUE
                            if (begin <= anchorMs && anchorMs < nextBegin) {
                                found = nonBlank[i]
                                break
                            }
                            // This fallback keeps the latest sentence whose begin is at or before
                            // the anchor, which matters when begins are not ascending. E.g. with
                            // begins 1000, 4000 and 6500, anchor 5100 skips index 0 and breaks at
                            // index 1.
                            if (anchorMs >= begin) {
                                found = nonBlank[i]
                            }
                        }
                        found
                    }
                    // prefill is empty when there is no record or no non-blank sentence.
                    val prefill = hit?.text?.trim() ?: ""
                    val annotationId = UUID.randomUUID().toString()
                    val annotation = AnnotationData(anchorMs, annotationId, "", endRef)
                    // The annotation always goes into the in-memory list, but the engine only gets
                    // it once recordId is set; before that it exists only in this list.
                    annotations.add(annotation)
                    if (svc.recordId.isNotEmpty()) {
                        SelreTraEngine.upsertAnnotation(annotationId, svc.recordId, "", anchorMs, endRef)
                    }
                    // The previous task is cancelled before the new one is posted, so only one
                    // ServiceTimeoutTask is queued on the handler. The grace delay restarts from
                    // this click.
                    val previousTask = svc.pendingTask
                    if (previousTask != null) {
                        svc.handler.removeCallbacks(previousTask)
                    }
                    val task = ServiceTimeoutTask(svc, 0)
                    svc.pendingTask = task
                    svc.handler.postDelayed(task, svc.graceDelayMs)
                    // Log fields fall back to the click path's values; -1 marks a missing target
                    // or hit sentence.
                    val reasonText = target?.reason ?: "no_sentence_fallback_click"
                    val targetIndexLog = target?.sentenceIndex ?: -1
                    val hitIndex = hit?.index ?: -1
                    val startRefLog = target?.startRef ?: clickMs
                    Logger.i(
                        "SelreTraService",
                        "addAnnotation: reason=$reasonText targetIndex=$targetIndexLog hitIndex=$hitIndex" +
                            " clickMs=$clickMs startRef=$startRefLog endRef=$endRef anchorMs=$anchorMs" +
                            " prefillLen=${prefill.length} total=${annotations.size}"
                    )
                    AnnotationCreation(annotation, prefill)
                }
                val adapter = activity.transcriptAdapter
                // toList gives the adapter a snapshot, so later additions to pendingAnnotations
                // show only after the next assignment and rebuild.
                adapter.speakerSegments = activity.service.pendingAnnotations.toList()
                adapter.rebuildRows(null)
                // Runs for both reused and new annotations, so each click ends with the marker
                // sheet open.
                activity.showMarkerSheet(creation.annotation.annotationId, creation.prefillText)
            }
            1 -> {
                Stat.track(
                    "click", 110,
                    mapOf("position" to "new_record_translate_entry")
                )
                // A new picker is created on every click and shown under a fixed tag.
                val picker = TranslationLanguagePickerBottomSheet()
                picker.show(activity.supportFragmentManager, "recording_language_picker")
            }
            3 -> {
                Stat.track(
                    "click", 110,
                    mapOf("position" to "new_record_pip_minimize")
                )
                activity.minimizeToFloatingBar("button_minimize")
            }
            4 -> {
                val svc = activity.service
                // 状态序号 2 时暂停，3 时恢复
                when (svc.state.ordinal) {
                    2 -> {
                        Stat.track(
                            "click", 110,
                            mapOf("position" to "new_record_pause")
                        )
                        activity.service.pauseRecording()
                    }
                    3 -> {
                        Stat.track(
                            "click", 110,
                            mapOf("position" to "new_record_resume")
                        )
                        activity.service.resumeRecording()
                    }
                    else -> { /* no-op */ }
                }
            }
            5 -> {
                Stat.track(
                    "click", 110,
                    mapOf("position" to "new_record_finish")
                )
                val svc = activity.service
                // 状态序号 0 为 IDLE，1 为 CONNECTING
                when (svc.state.ordinal) {
                    // In both early states the holder is released and the activity finishes
                    // without calling stopRecording.
                    0 -> {
                        Logger.i("NewRecordActivity", "btnStop: state=IDLE, finishing without stop")
                        SelreTraHolder.release()
                        activity.finish()
                    }
                    1 -> {
                        Logger.i("NewRecordActivity", "btnStop: state=CONNECTING, cancel connecting")
                        SelreTraHolder.release()
                        activity.finish()
                    }
                    else -> {
                        Logger.i("NewRecordActivity", "btnStop: stopRecording")
                        // Once recording has started, only stopRecording is called; the activity
                        // is not finished here.
                        activity.service.stopRecording()
                    }
                }
            }
        }
    }
}
