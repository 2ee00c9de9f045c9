package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.AudioMimeTypes
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment
import detail.EasyMemoIntents
import selretra.data.MeetingRecord
import overlay.HistoryDetailBinding
import recording.RecordIntentFactory

/**
 * Dispatches on kind: 0 opens a clicked record, 1 builds the page header, 2 updates the section
 * tabs, any other value reacts to a recording state change. Always returns Unit.
 */
class HistoryActionHandler(val fragment: SelreTraHistoryFragment, val kind: Int) : ValueCallback2 {
    override fun apply(p1: Any?): Any? {
        when (kind) {
        0 -> {
                val record = p1 as MeetingRecord
                val session = SelreTraHolder.activeSession
                // recordPair.second holds the active record id; a null session or id never
                // matches, so the record opens its detail.
                val activeId = session?.recordPair?.second as String?
                // A click on the record that is still being captured goes back to the recording screen
                if (session != null && activeId == record.meetingId && (session.state == SelreTraService.RecordingState.CONNECTING
                        || session.state == SelreTraService.RecordingState.RECORDING
                        || session.state == SelreTraService.RecordingState.RESUMING
                        || session.state == SelreTraService.RecordingState.PAUSED)) {
                    Logger.w("SelreTraHistoryFragment", "onRecordClicked: routing to NewRecordActivity for active session id=${record.meetingId}")
                    val activity = SelreTraHolder.activityRef?.get() as Activity?
                    val newRecordActivity = activity as? NewRecordActivity
                    // If the recording activity is closing, the click does nothing rather than
                    // reopen it.
                    if (newRecordActivity == null || !newRecordActivity.isClosing()) {
                        if (newRecordActivity != null) {
                            val intent = Intent(fragment.requireContext(), NewRecordActivity::class.java)
                            // Brings the existing recording screen forward instead of starting a
                            // second one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            fragment.startActivity(intent)
                        } else {
                            // With no live recording activity, a fresh one is started with a flag
                            // to enter picture in picture at once; the open detail overlay is
                            // dismissed first.
                            AudioMimeTypes.pendingPipLaunch = true
                            HistoryDetailBinding.current?.dismiss()
                            fragment.startActivity(RecordIntentFactory.createIntent(fragment.requireContext(), record.title).putExtra("enter_pip_immediately", true))
                        }
                    }
                } else {
                    val intent = EasyMemoIntents.createIntent(fragment.requireContext(), record.meetingId, record.title, source = "easynote_history")
                    // Set before launching so the list keeps its scroll and skips a reload when
                    // the detail screen returns.
                    fragment.pendingReload = false; fragment.pageState.awaitingResult = true; fragment.pageState.preserveScroll = true
                    fragment.resultLauncher.launch(intent)
                }
            }
1 -> {
                val v = p1 as View
                val owner = fragment.parentFragment as? HistoryFragment
                val box = v.findViewById<FrameLayout>(R.id.layoutPageHeaderExtra)
                // The review card is attached only once; on rebind an already filled box is left
                // alone.
                if (box.childCount == 0) {
                    fragment.recordsObserver = owner?.dailyReviewController?.attachCard(box)
                    if (fragment.recordsObserver == null) Logger.w("SelreTraHistoryFragment", "page header: reviewManager \u672a\u5c31\u7eea\uff0c\u5361\u7247\u672a\u6ce8\u518c")
                }
                val strip = v.findViewById<LinearLayout>(R.id.sectionStrip)
                fragment.records = FragmentUtils.createSectionTabs(strip, HistoryIndexCallback(owner, 1))
            }
// Falls back to tab index 0 when there is no parent history fragment or no current tab.
2 -> { val rv = p1 as View; FragmentUtils.updateSectionTabs(fragment.records, (fragment.parentFragment as? HistoryFragment)?.currentHistoryTab?.ordinal ?: 0) }
            else -> {
                val state = p1 as SelreTraService.RecordingState
                // A deferred reload waits until a recording is active or the state is idle,
                // stopping or finished, then runs once with the scroll reset.
                if (fragment.pendingDetail && fragment.binding != null) {
                     val hasActive = SelreTraHistoryFragment.getActiveRecordingId() != null
                     if (hasActive || state == SelreTraService.RecordingState.IDLE
                         || state == SelreTraService.RecordingState.STOPPING
                         || state == SelreTraService.RecordingState.FINISHED) {
                         Logger.i("SelreTraHistoryFragment", "recordingStateListener: deferred listener sync resumed, state=$state")
                         fragment.pendingDetail = false
                         fragment.loadRecords(preserveScrollPosition = false)
                     }
                }
            }
        }
        return Unit
    }
}
