package com.velriria.funaudio.cosyvoice

/** The app config (update policy and the like) that the voice core fetches from the server. */
object AppConfigManager {

    init {
        System.loadLibrary("voiceinput-core")
    }

    fun interface AppConfigCallback {
        fun onResult(rc: Int, body: String?)
    }

    /** The last config body fetched successfully. */
    @Volatile
    @JvmField
    var cachedConfig: String? = null

    @JvmStatic
    fun getAppConfigAsync(platform: String, callback: AppConfigCallback) {
        nativeGetAppConfigAsync(platform, AppConfigCallback { rc, body ->
            if (rc == 0 && !body.isNullOrEmpty()) cachedConfig = body
            callback.onResult(rc, body)
        })
    }

    /** Fetches the config at launch so a later update check finds it cached. */
    @JvmStatic
    fun prefetchAppConfig() = getAppConfigAsync("android") { _, _ -> }

    @JvmStatic
    private external fun nativeGetAppConfigAsync(platform: String, callback: AppConfigCallback)
}
