package com.velriria.funaudio.cosyvoice

/**
 * BuildInfo - 构建信息单例对象
 *
 * 所有构建信息从 native 库读取
 * 通过 JNI 方法在运行时获取构建信息
 */
object BuildInfo {
    /**
     * The library must load before any external getter runs, so touching any BuildInfo property
     * first loads it once per process.
     */
    init {
        System.loadLibrary("voiceinput-core")
    }

    /**
     * 是否为国际版
     */
    val isInternational: Boolean
        get() = region == "intl"

    /**
     * 应用版本号
     */
    val appVersion: String
        get() = nativeGetAppVersion()

    /**
     * 应用地区（国际版为 "intl"）
     */
    val region: String
        get() = nativeGetRegion()

    /**
     * 应用环境（生产环境为 "production"）
     */
    val env: String
        get() = nativeGetEnv()

    /**
     * TTID
     */
    val ttid: String
        get() = nativeGetTtid()

    /**
     * 是否为生产环境
     */
    val isProductionENV: Boolean
        get() = env == "production"

    // ==================== JNI 方法声明 ====================

    /**
     * 获取应用版本号
     * @return 版本号字符串
     */
    @JvmStatic
    private external fun nativeGetAppVersion(): String

    /**
     * 获取应用地区
     */
    @JvmStatic
    private external fun nativeGetRegion(): String

    /**
     * 获取应用环境
     */
    @JvmStatic
    private external fun nativeGetEnv(): String

    /**
     * 获取 TTID
     * @return TTID 字符串
     */
    @JvmStatic
    private external fun nativeGetTtid(): String
}
