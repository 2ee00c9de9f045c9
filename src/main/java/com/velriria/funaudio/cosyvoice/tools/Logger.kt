package com.velriria.funaudio.cosyvoice.tools

import android.util.Log

/** App log: every line goes to logcat under its tag. */
object Logger {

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
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }

    /** Asks for the log to be uploaded now; this build has no log channel, so the request is logged. */
    @JvmStatic
    fun uploadNow() {
        Log.i("Logger", "uploadNow: log upload requested")
    }
}
