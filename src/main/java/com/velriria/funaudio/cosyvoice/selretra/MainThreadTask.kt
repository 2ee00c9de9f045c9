package com.velriria.funaudio.cosyvoice.selretra

import app.selretra.view.PipTimerView
import app.ui.HistoryDetailBinding
import com.velriria.funaudio.cosyvoice.ui.MainActivity

/**
 * Kind 0 updates the pip timer and kind 1 the new-record tab duration.
 * (Build copy: the index update check is in the full file in src/pending.)
 */
class MainThreadTask(
    private val target: Any,
    private val value: Long,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> ((target as HistoryDetailBinding).pipView as PipTimerView).updateTime(value)
            1 -> (target as MainActivity).tabNewRecord.updateDuration(value)
        }
    }
}
