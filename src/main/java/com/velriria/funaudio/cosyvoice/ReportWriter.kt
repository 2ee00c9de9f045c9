/*
 * Writes a latency report's JSON to network-diagnostics/<runId>.json under the app's files
 * directory and returns the absolute path.
 */
package com.velriria.funaudio.cosyvoice

import android.util.AtomicFile
import java.io.File

class ReportWriter(
    private val runner: ServerLatencyService,
) {

    fun saveReport(
        report: LatencyReport,
        json: String,
    ): String {
        val dir = File(runner.appContext.filesDir, "network-diagnostics")
        // Throws IllegalStateException when the directory is missing and cannot be created.
        check(dir.isDirectory || dir.mkdirs())
        val file = File(dir, "${report.runId}.json")
        val atomicFile = AtomicFile(file)
        // AtomicFile puts the new bytes in place only on finishWrite. On any error failWrite
        // discards them, the old file stays and the error is rethrown. A repeated runId replaces
        // its earlier file.
        val stream = atomicFile.startWrite()
        try {
            stream.write(json.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(stream)
        } catch (cause: Throwable) {
            atomicFile.failWrite(stream)
            throw cause
        }
        return file.absolutePath
    }
}
