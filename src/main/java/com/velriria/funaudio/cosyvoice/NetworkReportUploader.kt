/*
 * Uploads a latency report's JSON through FeedbackManager, keyed by run id and network id. The
 * caller's callback receives a single success flag.
 */
package com.velriria.funaudio.cosyvoice

import callbacks.ValueCallback2

class NetworkReportUploader {
    fun uploadReport(
        report: LatencyReport,
        json: String,
        callback: ValueCallback2,
    ) = FeedbackManager.uploadNetworkReport(
        report.runId,
        report.netId,
        json,
        UploadResultCallback(callback),
    )
}
