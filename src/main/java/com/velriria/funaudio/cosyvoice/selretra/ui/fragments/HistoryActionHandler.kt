/*
 * Acts as one callback for SelreTraHistoryFragment, with kind choosing the job and p1 cast to what
 * that job expects. Kind 0 handles a click on a MeetingRecord, sending it back to the recording
 * screen or on to its detail page. Kind 1 fills the page header card and builds the section tabs.
 * Kind 2 re-highlights the parent's current tab. Any other kind treats p1 as a recording state and
 * may run a deferred reload. Every branch returns Unit.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.compat2.SelreTraIntents
import app.network.support.RecordIntentFactory
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.AudioMimeTypes
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment
import selretra.data.MeetingRecord

class HistoryActionHandler(val fragment: SelreTraHistoryFragment, val kind: Int) : ValueCallback2 {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
        0 -> {
                val record = p1 as MeetingRecord
                val session = SelreTraHolder.currentService
                // A null session or record id never matches, so the record opens its detail.
                val activeId = session?.currentRecord?.recordId
                // A click on the record that is still being captured goes back to the recording screen
                if (session != null && activeId == record.id && (session.state == SelreTraService.RecordingState.CONNECTING
                        || session.state == SelreTraService.RecordingState.RECORDING
                        || session.state == SelreTraService.RecordingState.RESUMING
                        || session.state == SelreTraService.RecordingState.PAUSED)) {
                    Logger.w("SelreTraHistoryFragment", "onRecordClicked: routing to NewRecordActivity for active session id=${record.id}")
                    // Only an activity that is a NewRecordActivity counts as the live recording
                    // screen; any other activity, or none, is treated as absent.
                    val activity = SelreTraHolder.activityRef?.get() as Activity?
                    val newRecordActivity = activity as? NewRecordActivity
                    if (newRecordActivity == null || newRecordActivity.isActive()) {
                        if (newRecordActivity != null) {
                            val intent = Intent(fragment.requireContext(), NewRecordActivity::class.java)
                            // REORDER_TO_FRONT brings the running recording screen forward instead
                            // of stacking a second one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            fragment.startActivity(intent)
                        } else {
                            // With no live recording activity, a fresh one is started with a flag
                            // to enter picture in picture at once.
                            AudioMimeTypes.pipRequested = true
                            // The clicked record's title goes into the intent built by
                            // RecordIntentFactory.
                            fragment.startActivity(RecordIntentFactory.createRecordIntent(fragment.requireContext(), record.title).putExtra("enter_pip_immediately", true))
                        }
                    }
                } else {
                    // Any other record, or the active one in a state such as STOPPING, opens the
                    // detail screen tagged with its page source.
                    val intent = SelreTraIntents.createDetailIntent(fragment.requireContext(), record.id, record.title, pageSource = "easynote_history")
                    // Set before launching so the list skips a reload when the detail screen
                    // returns.
                    fragment.pendingReload = false
                    fragment.detailLauncher.launch(intent)
                }
            }
1 -> {
                val v = p1 as View
                val owner = fragment.parentFragment as? HistoryFragment
                val box = v.findViewById<FrameLayout>(R.id.layoutPageHeaderExtra)
                // The card is inflated only into an empty container, so binding the same header
                // again keeps the first card and its observer.
                if (box.childCount == 0) {
                    // A missing parent HistoryFragment or controller leaves recordsObserver null,
                    // which is logged below.
                    fragment.recordsObserver = owner?.dailyReviewController?.inflateCardView(box)
                    if (fragment.recordsObserver == null) Logger.w("SelreTraHistoryFragment", "page header: reviewManager \u672a\u5c31\u7eea\uff0c\u5361\u7247\u672a\u6ce8\u518c")
                }
                val strip = v.findViewById<LinearLayout>(R.id.sectionStrip)
                // The tab strip is rebuilt on each header bind and stored in records, which kind 2
                // highlights.
                fragment.records = FragmentUtils.buildTabs(strip, HistoryIndexCallback(owner, 1))
            }
// Falls back to tab index 0 when there is no parent HistoryFragment or no current tab.
2 -> { val rv = p1 as View; FragmentUtils.highlightTab(fragment.records, (fragment.parentFragment as? HistoryFragment)?.currentHistoryTab?.ordinal ?: 0) }
            else -> {
                val state = p1 as SelreTraService.RecordingState
                // Without a pending deferred sync and a live binding, the state change is ignored.
                if (fragment.pendingDetail && fragment.binding != null) {
                     val hasActive = SelreTraHistoryFragment.getActiveRecordingId() != null
                     // Reloads when a recording is active or the state is IDLE, STOPPING or
                     // FINISHED; for example, CONNECTING with no active id keeps waiting.
                     if (hasActive || state == SelreTraService.RecordingState.IDLE
                         || state == SelreTraService.RecordingState.STOPPING
                         || state == SelreTraService.RecordingState.FINISHED) {
                         Logger.i("SelreTraHistoryFragment", "recordingStateListener: deferred listener sync resumed, state=$state")
                         // Cleared before loading so later state changes do not reload again.
                         fragment.pendingDetail = false
                         fragment.loadRecords(append = false)
                     }
                }
            }
        }
        return Unit
    }
}
