package app.tasks

import android.content.Context
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment
import com.velriria.funaudio.cosyvoice.update.UpdateType
import installer.ApkInstaller
import callbacks.ActionCallback
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

// Runs one of several deferred actions; kind selects the action, target and payload are its inputs.
// (Build copy: only the update download's kinds 0-5; the rest stays in the full file in src/pending.)
class CallbackTask(val kind: Int, val target: Any, val payload: Any) : ActionCallback {
    override fun invoke() {
        when (kind) {
            0 -> (target as UpdateDownloadCallback).onDownloadFailed("Connection timeout: ${(payload as SocketTimeoutException).message}")
            1 -> (target as UpdateDownloadCallback).onDownloadFailed("DNS error: ${(payload as UnknownHostException).message}")
            2 -> (target as UpdateDownloadCallback).onDownloadFailed("SSL error: ${(payload as SSLException).message}")
            3 -> (target as UpdateDownloadCallback).onDownloadFailed("IO error: ${(payload as IOException).message}")
            4 -> (target as UpdateDownloadCallback).onDownloadFailed("${(payload as Exception).javaClass.simpleName}: ${payload.message}")
            5 -> {
                val cb = target as UpdateDownloadCallback
                val file = payload as File
                val path = file.absolutePath
                val exists = file.exists()
                val size = file.length()
                val fragment = cb.dialog as AppUpdateDialogFragment
                Logger.i("AppUpdateDialog", "onSuccess: apkFile=$path, exists=$exists, size=$size, isAdded=${fragment.isAdded}")
                val context = cb.aliases as Context
                // A detached fragment cannot resolve strings or reach its views, so only the
                // install is attempted, using the stored context.
                if (!fragment.isAdded) {
                    Logger.e("AppUpdateDialog", "onSuccess: fragment not added, attempting install anyway")
                    ApkInstaller.install(context, file)
                } else {
                    val statusMessage = fragment.getString(R.string.update_download_completed)
                    (cb.statusText as TextView).text = statusMessage
                    // Prefers the hosting activity and falls back to the stored context when the
                    // fragment has none.
                    val installed = ApkInstaller.install(fragment.activity ?: context, file)
                    Logger.i("AppUpdateDialog", "onSuccess: install triggered, result=$installed")
                    // A forced update keeps the dialog open after install is triggered so it
                    // cannot be dismissed.
                    if (fragment.updateType != UpdateType.FORCE) {
                        // State-loss tolerant dismiss, since this can run after the host has saved
                        // its state.
                        fragment.dismissAllowingStateLoss()
                    }
                }
            }
        }
    }
}
