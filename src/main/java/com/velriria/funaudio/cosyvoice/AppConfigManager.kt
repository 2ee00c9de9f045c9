/*
 * Forwards config requests to the native voice core. The callback receives a result code and a
 * body that may be null.
 */
package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.tools.Logger

/** The app config (update policy and the like) that the voice core fetches from the server. */
object AppConfigManager {

    /**
     * The native library must be loaded before the external function is called. Loading it in init
     * ties the load to the object's first access.
     */
    init {
        System.loadLibrary("voiceinput-core")
    }

    fun interface AppConfigCallback {
        fun onResult(rc: Int, body: String?)
    }

    @JvmStatic
    fun getAppConfigAsync(platform: String, callback: AppConfigCallback) {
        nativeGetAppConfigAsync(platform, callback)
    }

    /** Asks for the config at launch; only the outcome is logged. */
    @JvmStatic
    fun prefetchAppConfig() = getAppConfigAsync("android") { rc, _ -> Logger.i("AppConfigManager", "prefetchAppConfig rc=$rc") }

    @JvmStatic
    private external fun nativeGetAppConfigAsync(platform: String, callback: AppConfigCallback)
}
