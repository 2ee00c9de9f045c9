/*
 * Routes identity log messages and download failures to the app Logger. Account identity messages
 * keep one tag and map their level onto info, warning or error. A failed download is logged as an
 * error with the file path and the exception attached.
 */
package app.bridge.core

import com.velriria.funaudio.cosyvoice.AccountIdentityState
import com.velriria.funaudio.cosyvoice.tools.Logger
import identitylog.IdentityLogger
import java.io.File
import java.io.IOException

/** Route action chosen by [kind]; kind 2 writes the account identity log under "AccountIdentity". */
class NativeRouteAction(val kind: Int) : IdentityLogger {
    /**
     * Each enum level maps one-to-one onto Logger.i, Logger.w or Logger.e.
     */
    override fun log(level: AccountIdentityState.Level, message: String) {
        when (level) {
            AccountIdentityState.Level.INFO -> Logger.i("AccountIdentity", message)
            AccountIdentityState.Level.WARNING -> Logger.w("AccountIdentity", message)
            AccountIdentityState.Level.ERROR -> Logger.e("AccountIdentity", message)
        }
    }

    /** A route's download into [file] failed (ScrollChangeListener kind 3). */
    fun handleError(file: File, error: IOException) {
        Logger.e("NativeRoute", "download failed: " + file.path, error)
    }
}
