package com.velriria.funaudio.cosyvoice


/**
 * Forwards the report's runId, netId and JSON to FeedbackManager and wraps the Boolean callback.
 */
class NetworkReportUploader {
    fun uploadReport(
        report: LatencyReport,
        json: String,
        callback: (Boolean) -> Unit,
    ) = FeedbackManager.uploadNetworkReport(
        report.runId,
        report.netId,
        json,
        UploadResultCallback(callback),
    )
}
