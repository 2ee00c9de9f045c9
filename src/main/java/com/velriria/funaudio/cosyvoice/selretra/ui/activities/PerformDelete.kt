/*
 * Deletes the activity's current record through the engine on the IO dispatcher, then acts on the
 * caller's context. A zero result shows a success toast, flags the activity as deleted and to
 * close, and closes the detail screen. Any other code restores the screen, shows an error toast
 * and logs the code.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.view.View
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除整条备忘录（供 [SelreTraDetailActivity] 内 Kotlin 函数调用）。
 * 失败 Toast 使用 `selretra_detail_toast_delete_failed`。
 */
internal suspend fun performDelete(activity: SelreTraDetailActivity) {
    val result = withContext(Dispatchers.IO) {
        SelreTraEngine.deleteRecord(activity.recordId)
    }
    if (result == 0) {
        ToastUtils.showResourceText(
            activity,
            com.velriria.funaudio.cosyvoice.R.string.selretra_detail_toast_delete_success,
            style = ToastUtils.Style.SUCCESS
        )
        // Both flags are set before closeDetail is called, so it runs with them already in place.
        activity.recordDeleted = true
        activity.closeOnExit = true
        activity.closeDetail()
    } else {
        // cause: engine returned non-success code from deleteRecord
        activity.binding.loadingMask.visibility = View.GONE
        activity.binding.deleteButton.isEnabled = true
        ToastUtils.showResourceText(
            activity,
            com.velriria.funaudio.cosyvoice.R.string.selretra_detail_toast_delete_failed,
            style = ToastUtils.Style.ERROR
        )
        Logger.e(
            TAG,
            "delete failed: cause=engine_result resultCode=$result"
        )
    }
}
