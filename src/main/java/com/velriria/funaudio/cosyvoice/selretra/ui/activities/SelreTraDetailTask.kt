/*
 * A Runnable that turns an engine event code into a reload of the detail screen's record.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

/**
 * The detail's engine events, run on the UI thread: kind 4 a summary delta, kind 5 the summary
 * done. Either reloads the record, so the tabs show the summary and todos the engine now holds.
 */
class SelreTraDetailTask(private val activity: SelreTraDetailActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            // Any other mode falls through and the task does nothing.
            4, 5 -> activity.loadDetail()
        }
    }
}
