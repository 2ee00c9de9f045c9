/*
 * Each method compares the current level's priority with its own fixed number and calls
 * android.util.Log only when the level is at or below it. w and e pass an optional throwable
 * along.
 */
package com.velriria.funaudio.cosyvoice.tools

import android.util.Log

/** App log: every line at or above [level] goes to logcat under its tag. */
object Logger {

    /** Log levels, by [priority] from verbose (0) to error (4). */
    enum class Level(@JvmField val priority: Int) { VERBOSE(0), DEBUG(1), INFO(2), WARN(3), ERROR(4) }

    /** The lowest level that is logged (debug settings set it). */
    var level = Level.VERBOSE

    @JvmStatic
    fun v(tag: String, msg: String) {
        // For example, with level WARN (3), v, d and i print nothing, while w and e print.
        if (level.priority <= 0) Log.v(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (level.priority <= 1) Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (level.priority <= 2) Log.i(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, t: Throwable? = null) {
        if (level.priority <= 3) Log.w(tag, msg, t)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        // No level has a priority above 4, so error lines are always printed.
        if (level.priority <= 4) Log.e(tag, msg, t)
    }

    /** Asks for the log to be uploaded now; this build has no log channel, so the request is logged. */
    @JvmStatic
    fun uploadNow() {
        Log.i("Logger", "uploadNow: log upload requested")
    }
}
