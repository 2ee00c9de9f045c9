package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.ui.MainActivity

/**
 * Kind 1 updates the new-record tab duration.
 * (Build copy: only kind 1; the picture-in-picture timer and the index update check are in the
 * full file in src/pending.)
 */
class MainThreadTask(
    private val target: Any,
    private val value: Long,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            1 -> (target as MainActivity).tabNewRecord.updateDuration(value)
        }
    }
}
