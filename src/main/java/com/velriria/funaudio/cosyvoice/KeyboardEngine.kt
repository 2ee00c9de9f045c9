package com.velriria.funaudio.cosyvoice

/**
 * DAWG 键盘输入引擎（单例），封装 native 库 voiceinput-core 的 JNI 接口。
 * Trimmed build copy: only the user-dictionary call the settings screen makes; the full engine
 * stays in src/pending until the keyboard joins the build.
 */
object KeyboardEngine {

    /** 清空默认用户词典。 */
    fun clearUserDict() {
        // Only the dictionary named "default" is cleared.
        nativeClearUserDict("default")
    }

    private external fun nativeClearUserDict(dictName: String): Boolean

    init {
        System.loadLibrary("voiceinput-core")
    }
}
