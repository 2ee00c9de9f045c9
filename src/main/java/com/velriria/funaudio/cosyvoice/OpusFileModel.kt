/*
 * Deletes week-old recordings and returns the count, or 0 when there is no registered bridge
 * context.
 */
package com.velriria.funaudio.cosyvoice

import java.io.File

/** The voice recordings kept on disk under files/opus. */
object OpusFileModel {
    /** Recordings older than this are removed at launch. */
    const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

    @JvmStatic
    fun cleanupOpusDir(): Int {
        val dir = File(AudioRecordBridge.registeredBridge?.context?.filesDir ?: return 0, "opus")
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        var removed = 0
        // Only regular files directly inside opus are removed. listFiles returns null for a
        // missing directory, which gives 0.
        dir.listFiles()?.forEach { if (it.isFile && it.lastModified() < cutoff && it.delete()) removed++ }
        return removed
    }
}
