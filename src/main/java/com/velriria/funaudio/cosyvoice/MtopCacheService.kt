/*
 * Removes cache entries untouched for three days and returns the count. Without a registered
 * bridge context it returns 0.
 */
package com.velriria.funaudio.cosyvoice

import java.io.File

/** The network request cache under cache/mtop_cache. */
object MtopCacheService {
    const val MAX_AGE_MS = 3L * 24 * 60 * 60 * 1000

    @JvmStatic
    fun clearOldCache(): Int {
        val dir = File(AudioRecordBridge.registeredBridge?.context?.cacheDir ?: return 0, "mtop_cache")
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        var removed = 0
        // Walking bottom-up lets an emptied old directory be deleted after its files.
        dir.walkBottomUp().forEach { if (it != dir && it.lastModified() < cutoff && it.delete()) removed++ }
        return removed
    }
}
