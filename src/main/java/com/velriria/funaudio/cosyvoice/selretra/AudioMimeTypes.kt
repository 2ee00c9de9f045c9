/*
 * Groups audio-upload helpers with process-wide recording flags in one singleton.
 * copyUriToTempFile streams a content Uri into a file under the app cache and returns null instead
 * of throwing when any step fails. stopRecording asks RecordingForegroundService to stop only once
 * that service has reached the foreground; before that it only logs, and the service's own state
 * check in onStartCommand stops it if the recording has already ended.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.io.File

/**
 * Audio upload: MIME types and temp file copy from Uri.
 */
object AudioMimeTypes {

    /**
     * Several spellings are listed per format, such as four for WAV, so a Uri matches whichever
     * one its provider reports.
     */
    val SUPPORTED_MIME_TYPES = arrayOf(
        "audio/mpeg", "audio/mp3",
        "audio/wav", "audio/x-wav", "audio/wave", "audio/vnd.wave",
        "audio/ogg", "audio/aac", "audio/mp4", "audio/x-m4a", "audio/m4a",
        "audio/flac", "audio/x-flac"
    )

    /**
     * Copy Uri content to a temp file under cacheDir/selretra_upload/.
     */
    fun copyUriToTempFile(context: Context, sourceUri: Uri, fileName: String): File? {
        return try {
            val dir = File(context.cacheDir, "selretra_upload")
            // The mkdirs result is ignored; if the directory is still missing, opening the output
            // stream throws and the catch below returns null.
            dir.mkdirs()
            val outFile = File(dir, fileName)
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                outFile.outputStream().use { output -> input.copyTo(output) }
            }
            outFile
        } catch (e: Exception) {
            Logger.d("UploadFileHelper", "copyUriToTempFile failed cause=${e.message}")
            null
        }
    }

    /** Set when the recording page is launched to go to picture-in-picture at once. */
    @JvmField
    var pipRequested: Boolean = false

    var levelPeak: Float = 0f

    var levelAverage: Float = 0f

    var hasLevelData: Boolean = false

    fun stopRecording(context: Context) {
        if (RecordingForegroundService.isRecording) {
            val stopIntent = Intent(context, RecordingForegroundService::class.java)
            context.stopService(stopIntent)
        } else {
            Logger.i("RecordingFGService", "stop: foreground not established, defer to onStartCommand self-check")
        }
    }

    var sampleCount: Int = 0
        private set

    var isPaused: Boolean = false
        private set

    var isStopping: Boolean = false
        private set
}
