package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.withContext

/**
 * 切换译文展示模式：失败时仅记录日志，不弹 Toast。
 */
internal suspend fun handleTranslationDisplayModeChanged(mode: Int, recordId: String) {
    // The engine call runs on the IO dispatcher, and the result is checked back on the
    // caller's context; any nonzero code counts as failure.
    val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
        SelreTraEngine.updateTranslationDisplayMode(mode, recordId)
    }
    if (result != 0) {
        Logger.e(TAG, "updateTranslationDisplayMode failed: cause=engine_result rc=$result mode=$mode")
    }
}
