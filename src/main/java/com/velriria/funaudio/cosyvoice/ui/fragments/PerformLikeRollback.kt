/*
 * Submits a like change off the main thread. On a negative result code it restores the previous
 * like state, logs the failure, scrolls to the record and shows an error toast.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import app.ui.lists.DictationRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程提交点赞；失败时回滚点赞状态并提示 */
internal suspend fun InputMethodHistoryFragment.performLikeRollback(
    item: DictationRecord,
    newLiked: Boolean
) {
    val rc = withContext(Dispatchers.IO) {
        likeRecord(item, newLiked)
    }
    // Any result of 0 or above counts as success and leaves the item unchanged.
    if (rc < 0) {
        Logger.e("InputMethodHistoryFrag", "like failed rc=$rc, rollback")
        item.isLiked = !newLiked
        scrollToRecord(item)
        // The toast is skipped when the fragment is detached and has no context.
        context?.let {
            ToastUtils.showResourceText(
                it,
                R.string.favorite_operation_failed,
                style = ToastUtils.Style.ERROR
            )
        }
    }
}
