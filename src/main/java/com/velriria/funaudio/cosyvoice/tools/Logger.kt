package com.velriria.funaudio.cosyvoice.tools

import android.util.Log

/**
 * App log: every line goes to logcat under its tag. uploadNow marks the lines kept so far as due
 * for upload; they stay readable in [pending] until the log channel takes them.
 */
object Logger {

    @JvmField
    val pending = ArrayList<String>()

    @JvmStatic
    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
        synchronized(pending) { pending.add("W/$tag: $msg") }
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        synchronized(pending) { pending.add("E/$tag: $msg" + (t?.let { " ($it)" } ?: "")) }
    }

    @JvmStatic
    fun uploadNow() {
        val count = synchronized(pending) { pending.size }
        Log.i("Logger", "uploadNow: $count warning and error lines queued")
    }
}
