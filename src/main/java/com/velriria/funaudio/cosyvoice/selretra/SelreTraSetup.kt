/*
 * Keeps one application context for the process; the first init wins.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.content.Context

/** Memo-side setup at launch: keeps the application context for the memo session. Safe to repeat. */
object SelreTraSetup {
    @Volatile
    @JvmField
    var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        // Only the application context is stored, so an activity passed here is not held.
        if (appContext == null) appContext = context.applicationContext
    }
}
