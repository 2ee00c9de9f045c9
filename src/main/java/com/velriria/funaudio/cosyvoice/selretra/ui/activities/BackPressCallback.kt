/*
 * Routes the system back gesture for several screens through one OnBackPressedCallback. actionId
 * picks the branch, and owner is cast to the matching screen type, so a wrong pairing throws
 * ClassCastException at the first back press. Some branches consume the press by undoing local
 * state (edit, search, multi-select, a sheet) or by sending the task to the background. Others
 * pass it on by setting isEnabled to false and calling the dispatcher again, which then skips this
 * callback and reaches the next enabled one or the default behaviour. Branches 3 and 5 and every
 * id above 6 forward the press to the owner's own handler and leave the callback enabled.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import androidx.activity.OnBackPressedCallback
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraMarkerSheetFragment
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.AccountDeletionActivity
import com.velriria.funaudio.cosyvoice.ui.CustomLoginActivity
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.WebViewActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.HotWordsFragment
import com.velriria.funaudio.cosyvoice.ui.widgets.SharePanelDialog

/**
 * Created enabled through the true passed to the superclass, so it intercepts back as soon as it
 * is registered; owner has to be the type cast in the branch that actionId selects.
 */
class BackPressCallback(
    val actionId: Int,
    val owner: Any
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        when (actionId) {
            0 -> {
                val e = owner as SelreTraDetailActivity
                // Edit mode is left first (its edits dropped), then search, then the marker sheet;
                // the detail closes only when none of them applies.
                when {
                    e.isEditing -> e.exitEditMode()
                    e.isSearching -> e.exitSearchMode()
                    else -> {
                        // as? gives null when the tagged fragment is missing or is of another
                        // type, and in both cases the detail closes instead.
                        val markerSheet = e.supportFragmentManager.findFragmentByTag("marker_sheet") as? SelreTraMarkerSheetFragment
                        if (markerSheet != null) {
                            markerSheet.dismissSheet()
                        } else {
                            e.closeDetail()
                        }
                    }
                }
            }
            1 -> {
                val e = owner as NewRecordActivity
                // Ordinal 0 is the idle state, 5 the stopping state
                when (e.service.state.ordinal) {
                    // In the idle state the holder's session is ended before the press is passed
                    // on.
                    0 -> {
                        Logger.i("NewRecordActivity", "onBackPressed: state=IDLE, end stale session before back")
                        SelreTraHolder.endSession()
                        // The callback is disabled before re-dispatching; left enabled, the
                        // dispatcher would pick this same callback again and recurse. Nothing in
                        // this method turns it back on.
                        isEnabled = false
                        e.onBackPressedDispatcher.onBackPressed()
                    }
                    // Ordinals 1 to 4 keep the screen alive and shrink it to the floating bar,
                    // with "system_back" given as the cause.
                    1, 2, 3, 4 -> {
                        e.minimizeToFloatingBar("system_back")
                    }
                    // The press is swallowed with only a log line; an ordinal above 6 matches no
                    // branch and is swallowed silently as well.
                    5 -> {
                        Logger.i("NewRecordActivity", "onBackPressed: ignore while stopping")
                    }
                    // Ordinal 6 passes the press on like the idle case but does not end the
                    // session.
                    6 -> {
                        isEnabled = false
                        e.onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
            2 -> {
                val e = owner as AccountDeletionActivity
                // While the deletion overlay is up, back is consumed and does nothing.
                if (e.contentFrame == null) {
                    // Any non-null contentFrame keeps the callback enabled, so that press and
                    // every later one are swallowed.
                    isEnabled = false
                    e.onBackPressedDispatcher.onBackPressed()
                }
            }
            // The press is forwarded to the activity's own handler, and the callback stays
            // enabled, so every press arrives here.
            3 -> {
                (owner as CustomLoginActivity).dispatchSdkBack()
            }
            4 -> {
                val e = owner as MainActivity
                // The state is read from SelreTraHolder, not from the activity.
                when (SelreTraHolder.recordingState.ordinal) {
                    1, 2, 3, 4, 5 -> {
                        Logger.i("MainActivity", "MainActivity onBackPressed: cause=active_selretra_recording action=moveTaskToBack state=${SelreTraHolder.recordingState}")
                        // moveTaskToBack(true) backgrounds the whole task rather than finishing
                        // MainActivity, for ordinals 1 through 5; 0 and 6 fall through to the
                        // default back handling.
                        e.moveTaskToBack(true)
                    }
                    0, 6 -> {
                        isEnabled = false
                        e.onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
            5 -> {
                (owner as WebViewActivity).handleBack()
            }
            6 -> {
                val e = owner as HotWordsFragment
                // In selection mode the first press only leaves multi-select; the next press, with
                // selection off, goes on to the host activity.
                if (e.adapter.selectionMode) {
                    Logger.d("HotWordsFragment", "onBackPressed: in multi-select, exit multi-select")
                    e.exitMultiSelect()
                } else {
                    isEnabled = false
                    // The host's dispatcher is used because a fragment has none of its own;
                    // requireActivity throws IllegalStateException if the fragment is no longer
                    // attached.
                    e.requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }
            else -> {
                (owner as SharePanelDialog).dismissDialog()
            }
        }
    }

}
