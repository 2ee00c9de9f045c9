/*
 * Forwards analytics calls to native code in the "voiceinput-core" library, which the init block
 * loads when the object is first used. Map arguments are split into two parallel key and value
 * arrays, and each Priority is sent as its integer code. track and flush drop the native return
 * value, while trackRaw and flushRaw return it to the caller.
 */
package com.velriria.funaudio.cosyvoice

import android.util.Log
import kotlin.Pair

/**
 * 统计上报 JNI 桥接。
 *
 * 通过 [track] 写事件、通过 [flush] 触发上报。
 */
object Stat {

    private const val TAG = "Stat"

    /** 上报优先级 */
    enum class Priority(val code: Int) {
        /**
         * LOW is sent to native code as 0 and HIGH as 1.
         */
        LOW(0),
        HIGH(1),
    }

    /** @param ntpTimeOffset 本地时钟与 NTP 服务器时间差 */
    @JvmStatic
    fun setNtpTimeOffset(ntpTimeOffset: Int) = nativeSetNtpTimeOffset(ntpTimeOffset)

    /** 全局开关 */
    @JvmStatic
    fun setEnabled(enabled: Boolean) = nativeSetEnabled(enabled)

    /** 设置公共参数 */
    @JvmStatic
    fun setPublicParam(params: Map<String, String>) {
        // keys[i] pairs with values[i]; an empty map sends two empty arrays.
        val (keys, values) = params.toArrays()
        nativeSetPublicParam(keys, values)
    }

    /** 暂存待发送的事件 */
    @JvmStatic
    fun parkPendingEvents() = nativeParkPendingEvents()

    /** 写一条埋点事件 */
    @JvmStatic
    @JvmOverloads
    fun track(
        eventName: String,
        eventId: Int,
        params: Map<String, String> = emptyMap(),
        priority: Priority = Priority.LOW,
    ) {
        // @JvmOverloads lets Java callers leave out params and priority, which then default to an
        // empty map and LOW.
        trackRaw(eventName, eventId, params, priority)
    }

    /**
     * 触发一次上报。
     */
    @JvmStatic
    fun flush(priority: Priority) {
        // Any status the native call returns is dropped here; use flushRaw to get it.
        nativeFlush(priority.code)
    }

    /** 触发一次上报，并返回 native 层的结果 */
    fun flushRaw(priority: Priority): Int = nativeFlush(priority.code)

    /** 写一条埋点事件，并返回 native 层的结果 */
    fun trackRaw(
        eventName: String,
        eventId: Int,
        params: Map<String, String>,
        priority: Priority,
    ): Int {
        val (keys, values) = params.toArrays()
        return nativeTrack(eventName, eventId, keys, values, priority.code)
    }

    /**
     * Fills both arrays in one pass in the map's iteration order, so an entry's key and value
     * always share an index; for example, {a=1, b=2} gives [a, b] and [1, 2].
     */
    private fun Map<String, String>.toArrays(): Pair<Array<String>, Array<String>> {
        // The early return skips allocating placeholder arrays for the common case of no params.
        if (isEmpty()) return emptyArray<String>() to emptyArray()
        val keys = Array(size) { "" }
        val values = Array(size) { "" }
        var i = 0
        for ((k, v) in this) {
            keys[i] = k
            values[i] = v
            i++
        }
        return keys to values
    }

    @JvmStatic
    private external fun nativeTrack(
        eventName: String,
        eventId: Int,
        keys: Array<String>,
        values: Array<String>,
        priority: Int,
    ): Int

    @JvmStatic
    private external fun nativeFlush(priority: Int): Int

    @JvmStatic
    private external fun nativeSetNtpTimeOffset(ntpTimeOffset: Int)

    @JvmStatic
    private external fun nativeSetEnabled(enabled: Boolean)

    @JvmStatic
    private external fun nativeSetPublicParam(keys: Array<String>, values: Array<String>)

    @JvmStatic
    private external fun nativeParkPendingEvents()

    /**
     * A failed load is only logged, so creating the object does not throw.
     */
    init {
        try {
            System.loadLibrary("voiceinput-core")
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to load native library", e)
        }
    }
}
