/*
 * Forwards a status callback only when the controller is awaiting a result and the task id matches
 * its pending task. A match is posted to the controller's handler as a HistoryResultDelivery
 * carrying the generation read at this moment.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.StatusCallback
import com.velriria.funaudio.cosyvoice.tools.Logger

class HistoryResultCallback(
    val controller: InputPanelController
) : StatusCallback {

    override fun onStatus(errorCode: Int, taskId: String, text: String?) {
        val controller = this.controller

        Logger.v("FunAudioIME", "history result: taskId=$taskId isNull=${text == null} len=${text?.length ?: -1} " +
                "errorCode=$errorCode retrying=${controller.awaitingResult} requested=${controller.pendingTaskId} generation=${controller.pendingTaskGeneration}")

        // A result for a different task, or one arriving while nothing is awaited, is dropped here
        // and only the log line above records it.
        if (!controller.awaitingResult || controller.pendingTaskId != taskId) return

        // 通过 handler 异步交付结果
        controller.handler.post(
            HistoryResultDelivery(controller, taskId, controller.pendingTaskGeneration, text, errorCode)
        )
    }
}
