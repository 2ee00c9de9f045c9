/*
 * Turns recorder service events into NewRecordActivity updates. A reset wipes the transcript and
 * refreshes every control. Recognition deltas and finished sentences are applied on the UI thread,
 * and translation batches fill transcript rows by index. Start results are logged and tracked, and
 * the service's source is cleared after each report. onStateChanged, onNotice, onDurationChanged
 * and onParagraphDone call the activity on whatever thread the service calls them from.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.SelreTraListener
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.tools.Logger
import selretra.data.AsrDelta
import selretra.data.TranslationBatch
import timeutil.TimeFormatter

/**
 * Forwards SelreTraService callbacks to NewRecordActivity; some handlers hop to the UI thread and
 * others call the activity directly on the calling thread.
 */
class NewRecordEventBridge(
    private val activity: NewRecordActivity,
) : SelreTraListener {

    override fun onReset() {
        // The adapter data is cleared first and notifyDataSetChanged comes last, so the list
        // redraws once, after isPipRecording has been reset.
        activity.runOnUiThread {
            activity.transcriptAdapter.clearAll()
            activity.collapseBottomToLogo()
            activity.setTranslateHintDotVisible(false)
            activity.setTranslateSwitchForZh()
            activity.disableBilingualMode()
            activity.setStatusText("00:00")
            activity.updateTranslateControlsVisibility()
            activity.updatePlayerBanner()
            activity.updateExportButtonVisibility()
            activity.updateDeleteButtonVisibility()
            activity.updateInterruptedHintVisibility()
            activity.updateRecordBadgeVisibility()
            activity.updateLongPressHintVisibility()
            activity.updateLangFabStatus()
            activity.updatePlayerButton()
            activity.updateTitle()
            activity.transcriptAdapter.isPipRecording = false
            activity.transcriptAdapter.notifyDataSetChanged()
        }
    }

    override fun onAnnotationsChanged(delta: AsrDelta) {
        activity.runOnUiThread { activity.applyAnnotationDelta(delta) }
    }

    override fun onStateChanged(state: SelreTraService.RecordingState) {
        activity.updateUiForState(state)
    }

    override fun onNotice(batch: TranslationBatch) {
        // With no target language, the whole batch is dropped. Items with a negative index are
        // skipped rather than passed to the adapter.
        if (activity.targetLanguage.isEmpty()) return
        for (item in batch.items) {
            if (item.index < 0) continue
            activity.transcriptAdapter.updateTranslation(item.index, item.text)
        }
        activity.refreshTranslationState()
        // updateTranslationLabel is called with 1 only when the transcript has at least one row.
        if (activity.transcriptAdapter.rows.size > 0) {
            NewRecordActivity.updateTranslationLabel(activity, 1)
        }
    }

    override fun onSentenceFinished(
        text: String,
        sequence: Int,
        startTimeMs: Int,
        duration: Int,
    ) {
        activity.runOnUiThread {
            activity.onSentenceFinished(text, sequence, startTimeMs, duration)
        }
    }

    override fun onDurationChanged(durationMs: Long) {
        activity.setStatusText(TimeFormatter.formatRecordDuration(durationMs))
    }

    override fun onParagraphDone(recordId: String, elapsedMs: Long) {
        activity.transcriptAdapter.onParagraphDone()
    }

    override fun onSegmentChanged(seg: Int) {
        Logger.e("NewRecordActivity", "onFailToConnect: cause=connect_error code=$seg")
        // This is reported as a failed start with error_code connect_failed. The source falls back
        // to tab_bar when the service has none, and because it is cleared afterwards, a later
        // start with no new source is also reported as tab_bar.
        Stat.track("result", 114,
            mapOf("position" to "selretra_start",
                "source" to (activity.service.source ?: "tab_bar"),
                "result" to "fail", "record_id" to "", "error_code" to "connect_failed"))
        activity.service.source = null
        activity.runOnUiThread { activity.onFailToConnect() }
    }

    override fun onSummaryDone(recordId: String) {
        Logger.i("NewRecordActivity", "onSummaryDone: recordId=$recordId")
    }

    override fun onRecordCreated(recordId: String, dbId: Long) {
        Logger.i("NewRecordActivity", "onRecordCreated: recordId=$recordId")
        // Success counterpart of the failure event above: the same id 114 and position, with the
        // record id filled in and an empty error code.
        Stat.track("result", 114,
            mapOf("position" to "selretra_start",
                "source" to (activity.service.source ?: "tab_bar"),
                "result" to "success", "record_id" to recordId, "error_code" to ""))
        activity.service.source = null
    }
}
