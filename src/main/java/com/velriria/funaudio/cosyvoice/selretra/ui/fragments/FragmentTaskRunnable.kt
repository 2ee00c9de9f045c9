package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import androidx.fragment.app.Fragment

/** Build copy: kind 0 (the upload list's delayed reload) only; the whole file stays in src/pending. */
class FragmentTaskRunnable(val fragment: Fragment, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            else -> {
                val f = fragment as CustomUploadHistoryFragment
                if (f.isAdded) f.loadRecords()
            }
        }
    }
}
