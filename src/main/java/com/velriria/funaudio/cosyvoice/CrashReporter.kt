/*
 * A mutable static slot that Java reads and writes directly as a field.
 */
package com.velriria.funaudio.cosyvoice

import com.uc.crashsdk.export.CrashApi

/** The crash SDK instance once AppLauncher created it; null before then or in other processes. */
object CrashReporter {
    @JvmField
    var crashApi: CrashApi? = null
}
