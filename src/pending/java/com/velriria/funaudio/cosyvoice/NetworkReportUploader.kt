package com.velriria.funaudio.cosyvoice

import callbacks.EventCallback
import callbacks.ValueCallback

/**
 * Forwards the report's runId, netId and JSON to FeedbackManager and wraps the Boolean callback.
 */
class NetworkReportUploader : EventCallback {
    override fun uploadReport(
        report: LatencyReport,
        json: String,
        callback: ValueCallback<Boolean>,
    ) = FeedbackManager.uploadNetworkReport(
        report.runId,
        report.netId,
        json,
        UploadResultCallback(callback),
    )
}
