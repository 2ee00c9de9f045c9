package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import app.ui.lists.HeaderItem
import app.ui.lists.HistoryListAdapter
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment

/**
 * Shared click handler: kind selects the action, and owner and target must have the types that
 * kind casts them to or the click throws.
 * Build copy: only the history list's date-group toggle (kind 9); the other kinds belong to the memo
 * lists, the web bridge and the keyboard-layout screen, not in the build (whole file in src/pending).
 */
class MultiActionClickListener2(
    private val kind: Int,
    private val owner: Any,
    private val target: Any
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            9 -> {
                val handler = (owner as HistoryListAdapter).actionListener
                if (handler != null) {
                    val header = target as HeaderItem
                    val fragment = handler.mValue as InputMethodHistoryFragment
                    // Toggle the collapsed state of this date, then rebuild the list.
                    val dates = fragment.collapsedDates
                    // remove returns false when the date was not collapsed, so one tap flips the
                    // state either way.
                    if (!dates.remove(header.dateStartMs)) {
                        dates.add(header.dateStartMs)
                    }
                    // Rebuilds the whole list because collapsing changes which rows exist, not
                    // just how one looks.
                    InputMethodHistoryFragment.requestFullRebuild(fragment, 3)
                }
            }
        }
    }
}
