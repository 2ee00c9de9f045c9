/*
 * Relays recording callbacks to the host's MainActivity on the UI thread. Kind 0 wraps a
 * RecordingState in a TaskRunnable. Any other kind passes elapsed seconds to MainThreadTask kind
 * 0, which updates the PipTimerView.
 */
package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.ui.MainActivity
import app.ui.HistoryDetailBinding
import app.bridge.core.TaskRunnable

class RecordingStateListener(
    private val host: HistoryDetailBinding,
    private val kind: Int
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val state = value as SelreTraService.RecordingState
                (host.activity as MainActivity).runOnUiThread(TaskRunnable(5, host, state))
            }
            else -> {
                val seconds = value as Long
                (host.activity as MainActivity).runOnUiThread(MainThreadTask(host, seconds, 0))
            }
        }
    }
}
