/*
 * Holds illustration bitmaps in an in-memory map keyed by string. Cache hits are delivered to
 * callbacks on the main thread, while misses and saves go to new background threads. It also names
 * cache files from a hash of the key and trims the cache directory by age.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale

object IllustrationCache {
    val bitmapCache = HashMap<String, Bitmap>()
    /**
     * getBitmap reads bitmapCache under this lock.
     */
    val cacheLock = Any()
    val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp")

    val mainHandler = Handler(Looper.getMainLooper())

    fun getBitmap(key: String): Bitmap? {
        synchronized(cacheLock) {
            return bitmapCache[key]
        }
    }

    fun cacheFileName(key: String): String {
        // The MD5 digest is written as 32 lowercase hex characters, two per byte.
        val hash = MessageDigest.getInstance("MD5")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
        // A key that is not a URL with a known protocol, such as default:dark, throws and falls
        // back to the img extension; a URL path ending in .PNG gives png.
        val extension = try {
            URL(key).path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        } catch (e: Exception) {
            ""
        }
        val safeExtension = if (extension in IMAGE_EXTENSIONS) extension else "img"
        return "$hash.$safeExtension"
    }

    fun loadBitmap(
        context: Context,
        url: String,
        callback: (Bitmap?) -> Unit
    ) {
        val cached = getBitmap(url)
        if (cached != null) {
            // A hit is still posted, so the callback runs later on the main thread and never
            // inside this call.
            mainHandler.post { callback(cached) }
            return
        }
        Thread(A3.a_2(17, context, url, callback)).start()
    }

    fun saveBitmapAsync(
        bitmap: Bitmap,
        overlayColor: Int?,
        cacheKey: String,
        callback: (Bitmap?) -> Unit
    ) {
        Thread(com.taobao.tao.log.utils.b_2(bitmap, overlayColor, cacheKey, callback, 1))
            .start()
    }

    // Keeps at most 32 cache files, ignoring unfinished ".tmp" files
    fun pruneCache(cacheDir: File) {
        val cacheFiles = cacheDir.listFiles()
            ?.filter { !it.name.endsWith(".tmp") }
            .orEmpty()
        // For example, 40 eligible files lead to deleting the 8 with the oldest modification
        // times. A missing or unreadable directory gives an empty list, so the method returns.
        if (cacheFiles.size <= 32) {
            return
        }
        cacheFiles
            .sortedBy { it.lastModified() }
            .take(cacheFiles.size - 32)
            .forEach { it.delete() }
    }
}
