package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import androidx.fragment.app.Fragment
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Build copy: only the memo list's listener queue (kind 1), the marker sheet's removal (kind 2),
 * the todo tab's delayed resubmit (kind 4) and the upload list's delayed reload (kind 0, every
 * other kind); the whole file stays in src/pending until the original tab's and share sheet's kinds join.
 */
class FragmentTaskRunnable(val fragment: Fragment, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val f = fragment as SelreTraHistoryFragment
                // Cleared first so the check below can schedule the next run; the flag keeps
                // refreshRunnable from being queued twice.
                f.postScheduled = false
                // Once the binding is gone, the queue is dropped and nothing is rescheduled.
                val b = f.binding ?: run { f.pendingIds.clear(); return }
                val id: String? = if (f.pendingIds.isNotEmpty()) f.pendingIds.removeFirst() else null
                if (id != null) {
                    // An id that already has a stored request is skipped, so a duplicate in the
                    // queue starts only one listener.
                    if (!f.pendingRequests.containsKey(id)) {
                        if (SelreTraHistoryFragment.getActiveRecordingId() == id) {
                            Logger.w("SelreTraHistoryFragment", "startEventListenerForRecord: skip, cause=active_recording recordId=$id")
                        } else {
                            Logger.d("SelreTraHistoryFragment", "startEventListening for processing record: $id")
                            try {
                                val requestId = SelreTraEngine.startEventListening(id)
                                // Only a positive request id is stored, so after zero, a negative
                                // value or an exception, the id can be tried again if it is queued
                                // again.
                                if (requestId > 0) f.pendingRequests[id] = requestId
                            } catch (e: Exception) {
                                Logger.w("SelreTraHistoryFragment", "startEventListening failed cause=exception id=$id ${e.message}")
                            }
                        }
                    }
                    // With three ids queued, runs 800 ms apart take one each, and the third run
                    // finds the queue empty and stops.
                    if (!f.postScheduled && f.pendingIds.isNotEmpty()) {
                        f.postScheduled = true
                        f.mainHandler.postDelayed(f.refreshRunnable, 800)
                    }
                }
            }
            2 -> { val f = fragment as SelreTraMarkerSheetFragment; if (f.isAdded) { f.parentFragmentManager.beginTransaction().remove(f).commitAllowingStateLoss() } }
            4 -> { (fragment as SelreTraTodoFragment).submitNow(null) }
            else -> {
                // Kind 0, and any kind not matched above such as 3, lands here.
                val f = fragment as CustomUploadHistoryFragment
                if (f.isAdded) f.loadRecords()
            }
        }
    }
}
