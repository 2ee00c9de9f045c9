package app.tasks

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import javax.net.ssl.SSLException

object ApkDownloadManager {
    private const val TAG = "ApkDownloadManager"
    private const val CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 60000
    private const val BUFFER_SIZE = 8192
    private const val APK_FILENAME = "app-update.apk"
    val cancelled = AtomicBoolean(false)
    @Volatile
    var downloadThread: Thread? = null

    fun download(context: Context, downloadUrl: String, callback: UpdateDownloadCallback) {
        var connection: HttpURLConnection? = null
        try {
            val updateDir = context.getExternalFilesDir("update") ?: File(context.filesDir, "update").also { it.mkdirs() }
            if (!updateDir.exists()) {
                val created = updateDir.mkdirs()
                Logger.i(TAG, "download: created updateDir=$created, path=${updateDir.absolutePath}")
            }
            Logger.i(TAG, "download: updateDir=${updateDir.absolutePath}")
            val finalApkFile = File(updateDir, APK_FILENAME)
            if (finalApkFile.exists()) finalApkFile.delete()
            val tmpFileName = APK_FILENAME.replace(".apk", ".tmp")
            val targetFile = File(updateDir, tmpFileName)
            if (targetFile.exists()) targetFile.delete()

            Logger.i(TAG, "download: targetFile=${targetFile.name}")

            Logger.i(TAG, "download: opening connection...")
            connection = URL(downloadUrl).openConnection() as HttpURLConnection
            connection.apply {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "VoiceInputMethod-Android")
                connect()
            }

            val initialResponse = connection.responseCode
            val contentType = connection.getContentType()
            val contentLength = connection.getContentLength()
            Logger.i(TAG, "download: responseCode=$initialResponse, contentType=$contentType, contentLength=$contentLength")

            // A redirect is followed once by hand with a fresh connection
            if (initialResponse == 301 || initialResponse == 302 || initialResponse == 307 || initialResponse == 308) {
                val redirectUrl = connection.getHeaderField("Location")
                Logger.i(TAG, "download: redirect detected -> $redirectUrl")
                connection.disconnect()
                connection = URL(redirectUrl).openConnection() as HttpURLConnection
                connection.apply {
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout = READ_TIMEOUT
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", "VoiceInputMethod-Android")
                    connect()
                }
                val redirectResponse = connection.responseCode
                val redirectLength = connection.getContentLength()
                Logger.i(TAG, "download: redirect responseCode=$redirectResponse, contentLength=$redirectLength")
                if (redirectResponse != 200) {
                    Logger.e(TAG, "download: redirect failed HTTP $redirectResponse")
                    postToMain { callback.onError("HTTP $redirectResponse") }
                    return
                }
            } else if (initialResponse != 200) {
                val errorBody = try { connection.getErrorStream()?.bufferedReader()?.readText()?.take(500) ?: "no error body" } catch (e: Exception) { "failed to read error body" }
                Logger.e(TAG, "download: HTTP $initialResponse, errorBody=$errorBody")
                postToMain { callback.onError("HTTP $initialResponse") }
                return
            }

            val totalSize = connection.getContentLength().toLong()
            Logger.i(TAG, "download: starting stream read, totalSize=$totalSize")
            val inputStream = connection.getInputStream()
            val outputStream = FileOutputStream(targetFile)
            val buffer = ByteArray(BUFFER_SIZE)
            var downloaded: Long = 0
            var lastProgress = -1

            var bytesRead: Int
            while (true) {
                if (cancelled.get() || Thread.interrupted()) {
                    inputStream.close()
                    outputStream.close()
                    targetFile.delete()
                    Logger.i(TAG, "download: cancelled by user")
                    postToMain { callback.onError("Download cancelled") }
                    return
                }
                bytesRead = inputStream.read(buffer)
                if (bytesRead == -1) break
                outputStream.write(buffer, 0, bytesRead)
                downloaded += bytesRead
                if (totalSize > 0) {
                    val progress = (downloaded * 100 / totalSize).toInt()
                    if (progress != lastProgress) {
                        lastProgress = progress
                        postToMain { callback.onProgress(progress) }
                    }
                }
            }

            outputStream.flush()
            outputStream.close()
            inputStream.close()

            Logger.i(TAG, "download: complete, fileSize=${targetFile.length()}, expected=$totalSize")

            if (targetFile.length() == 0L) {
                Logger.e(TAG, "download: file is empty after download!")
                postToMain { callback.onError("Downloaded file is empty") }
                return
            }

            val isZipFile = isZipByMagicNumber(targetFile)
            Logger.i(TAG, "download: isZip=$isZipFile (detected by file header)")

            val resultFile: File
            if (isZipFile) {
                val extractedApk = extractApkFromZip(targetFile, updateDir)
                targetFile.delete()
                if (extractedApk == null) {
                    Logger.e(TAG, "download: failed to extract APK from zip")
                    postToMain { callback.onError("Failed to extract APK from zip") }
                    return
                }
                resultFile = extractedApk
            } else {
                if (finalApkFile.exists()) finalApkFile.delete()
                targetFile.renameTo(finalApkFile)
                resultFile = finalApkFile
            }

            Logger.i(TAG, "download: final APK ready, path=${resultFile.absolutePath}, size=${resultFile.length()}")
            postToMain { callback.onComplete(resultFile) }
        } catch (e: SocketTimeoutException) {
            Logger.e(TAG, "download: socket timeout - ${e.message}")
            postToMain { callback.onError("Connection timeout: ${e.message}") }
        } catch (e: UnknownHostException) {
            Logger.e(TAG, "download: DNS resolution failed - ${e.message}")
            postToMain { callback.onError("DNS resolution failed: ${e.message}") }
        } catch (e: SSLException) {
            Logger.e(TAG, "download: SSL error - ${e.message}")
            postToMain { callback.onError("SSL error: ${e.message}") }
        } catch (e: IOException) {
            Logger.e(TAG, "download: IO error - ${e.message}\n${e.stackTraceToString()}")
            postToMain { callback.onError(e.message ?: "IO error") }
        } catch (e: Exception) {
            Logger.e(TAG, "download: unexpected error - ${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString()}")
            postToMain { callback.onError(e.message ?: "Unknown error") }
        } finally {
            connection?.disconnect()
        }
    }

    fun postToMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }

    fun isZipByMagicNumber(file: File): Boolean {
        if (!file.exists() || file.length() < 4) return false
        try {
            FileInputStream(file).use { fis ->
                val header = ByteArray(4)
                if (fis.read(header) == 4) {
                    // ZIP local file header signature "PK\u0003\u0004"
                    return header[0] == 0x50.toByte() && header[1] == 0x4B.toByte() && header[2] == 0x03.toByte() && header[3] == 0x04.toByte()
                }
            }
        } catch (e: Exception) {
            Logger.w(TAG, "isZipByMagicNumber: error reading file header - ${e.message}")
        }
        return false
    }

    fun extractApkFromZip(zipFile: File, outputDir: File): File? {
        Logger.i(TAG, "extractApkFromZip: extracting from ${zipFile.name}, size=${zipFile.length()}")
        var zipIn: ZipInputStream? = null
        try {
            zipIn = ZipInputStream(FileInputStream(zipFile))
            var entry = zipIn.nextEntry
            while (entry != null) {
                Logger.i(TAG, "extractApkFromZip: found entry=${entry.name}, size=${entry.size}, isDir=${entry.isDirectory}")
                if (!entry.isDirectory && entry.name.lowercase().endsWith(".apk")) {
                    val apkFile = File(outputDir, APK_FILENAME)
                    if (apkFile.exists()) apkFile.delete()
                    val fos = FileOutputStream(apkFile)
                    val buffer = ByteArray(BUFFER_SIZE)
                    var len: Int
                    while (zipIn.read(buffer).also { len = it } != -1) {
                        fos.write(buffer, 0, len)
                    }
                    fos.flush()
                    fos.close()
                    zipIn.closeEntry()
                    Logger.i(TAG, "extractApkFromZip: extracted APK, size=${apkFile.length()}")
                    return apkFile
                }
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
            Logger.e(TAG, "extractApkFromZip: no .apk file found in zip")
            return null
        } catch (e: Exception) {
            Logger.e(TAG, "extractApkFromZip: error - ${e.javaClass.simpleName}: ${e.message}")
            return null
        } finally {
            try { zipIn?.close() } catch (_: Exception) {}
        }
    }
}
