package com.velriria.funaudio.cosyvoice

/** Hot word store as the hot words page reads it: one label query and batch delete by id. */
object HotwordRepository {
    /** Entries and quotas for [label] ("all" gives manual and automatic entries together). */
    suspend fun queryHotwords(label: String): Result<HotwordSnapshot> = HotwordManagerExt.getHotwords(label)

    /** Deletes the hot words with these ids. */
    suspend fun deleteHotwords(ids: Array<String>): Result<Unit> = HotwordManagerExt.deleteHotwords(ids)
}
