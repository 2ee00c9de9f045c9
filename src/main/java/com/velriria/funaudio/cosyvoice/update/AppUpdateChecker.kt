package com.velriria.funaudio.cosyvoice.update

import android.content.Context
import installer.ApkInstaller
import java.io.File

/** Installs the APK that ApkDownloadManager left as app-update.apk in the update folder. */
class AppUpdateChecker(private val context: Context) {
    fun installDownloadedApk(): Boolean {
        val dir = context.getExternalFilesDir("update") ?: File(context.filesDir, "update")
        return ApkInstaller.install(context, File(dir, "app-update.apk"))
    }
}
