package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.view.View
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Build copy: only modes 3 (minimize), 4 (pause / resume) and 5 (finish); the other buttons of
 * the recording page are in the full file in src/pending.
 */
class RecordClickListener(
    private val activity: NewRecordActivity,
    private val mode: Int
) : View.OnClickListener {

    /**
     * Each mode maps to one button, and Stat.track runs before the action in every tracked mode.
     */
    override fun onClick(v: View) {
        when (mode) {
            3 -> {
                Stat.track(
                    "click", 110,
                    mapOf("position" to "new_record_pip_minimize")
                )
                activity.minimizeToFloatingBar("button_minimize")
            }
            4 -> {
                val svc = activity.service
                // 状态序号 2 时暂停，3 时恢复
                when (svc.state.ordinal) {
                    2 -> {
                        Stat.track(
                            "click", 110,
                            mapOf("position" to "new_record_pause")
                        )
                        activity.service.pauseRecording()
                    }
                    3 -> {
                        Stat.track(
                            "click", 110,
                            mapOf("position" to "new_record_resume")
                        )
                        activity.service.resumeRecording()
                    }
                    else -> { /* no-op */ }
                }
            }
            5 -> {
                Stat.track(
                    "click", 110,
                    mapOf("position" to "new_record_finish")
                )
                val svc = activity.service
                // 状态序号 0 为 IDLE，1 为 CONNECTING
                when (svc.state.ordinal) {
                    // Nothing is recording yet, so the holder is released and the screen closes
                    // without stopRecording.
                    0 -> {
                        Logger.i("NewRecordActivity", "btnStop: state=IDLE, finishing without stop")
                        SelreTraHolder.release()
                        activity.finish()
                    }
                    // Connection is abandoned the same way as IDLE rather than waiting for it to
                    // finish.
                    1 -> {
                        Logger.i("NewRecordActivity", "btnStop: state=CONNECTING, cancel connecting")
                        SelreTraHolder.release()
                        activity.finish()
                    }
                    else -> {
                        Logger.i("NewRecordActivity", "btnStop: stopRecording")
                        // In every other state the service stops the recording, and this screen
                        // does not finish here.
                        activity.service.stopRecording()
                    }
                }
            }
        }
    }
}
