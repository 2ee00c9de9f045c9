package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import androidx.fragment.app.Fragment

/**
 * Build copy: only the todo tab's delayed resubmit (kind 4) and the upload list's delayed reload
 * (kind 0, every other kind); the whole file stays in src/pending until the memo list's, marker
 * sheet's, original tab's and share sheet's kinds join.
 */
class FragmentTaskRunnable(val fragment: Fragment, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            4 -> { (fragment as SelreTraTodoFragment).submitNow(null) }
            else -> {
                val f = fragment as CustomUploadHistoryFragment
                if (f.isAdded) f.loadRecords()
            }
        }
    }
}
