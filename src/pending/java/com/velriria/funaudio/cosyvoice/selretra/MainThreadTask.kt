/*
 * Runs one deferred action chosen by kind. Kind 0 sets a PipTimerView's time, 1 updates
 * MainActivity's new-record tab duration, and any other kind runs an index update check for a
 * string id. target is cast according to kind, so the two must match.
 */
package com.velriria.funaudio.cosyvoice.selretra

import app.ui.HistoryDetailBinding
import app.selretra.view.PipTimerView
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import config.ConfigLogger
import index.IndexUpdater

class MainThreadTask(
    private val target: Any,
    private val value: Long,
    private val kind: Int
) : Runnable {

    /**
     * The arguments are reordered: the string becomes target, seconds becomes value, and kind is
     * 2.
     */
    constructor(seconds: Long, millis: String) : this(millis, seconds, 2)

    override fun run() {
        when (kind) {
            0 -> ((target as HistoryDetailBinding).pipTimer as PipTimerView).updateTime(value)
            1 -> (target as MainActivity).tabNewRecord.updateDuration(value)
            else -> {
                val id = target as String
                try {
                    IndexUpdater.checkUpdate(IndexUpdater.buildRequest(value, id), true)
                } catch (e: Throwable) {
                    ConfigLogger.error("V2.IndexUpdateHandler", "checkIndexUpdateV2", e)
                }
            }
        }
    }
}
