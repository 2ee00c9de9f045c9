/*
 * Finishes a hot word deletion. On success it records the result event, shows a success toast and
 * reloads the list. On failure it puts the removed item back into allHotwords, so the caller must
 * have taken it out already. It then rebuilds the adapters and shows the restored list with an
 * error toast.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import app.ui.lists.HotWordItem
import app.ui.lists.SuccessResult

/**
 * 删除热词确认后的结果处理：
 * - 成功：上报 result，toast 删除成功并刷新列表
 * - 失败：把被删项放回原位置，刷新列表展示并 toast 删除失败
 */
internal fun HotWordsFragment.applyDeleteResult(
    result: Result<Unit>,
    removedOriginalIndex: Int,
    removedItem: HotWordItem,
) {
    // When binding is null, neither the success path nor the rollback runs.
    binding ?: return
    result.onSuccess {
        // 成功路径上报 result
        Stat.track(
            "result",
            114,
            mapOf("position" to "hot_words_del_hotword_finish"),
            priority = Stat.Priority.LOW,
        )
        ToastUtils.showResourceText(
            requireContext(),
            R.string.hot_word_delete_success,
            style = ToastUtils.Style.SUCCESS,
        )
        loadHotwords()
    }.onFailure {
        // 回滚被删项 + toast 删除失败
        val insertIndex = removedOriginalIndex.coerceAtMost(allHotwords.size)
        allHotwords.add(insertIndex, removedItem)
        rebuildAdapters()
        // toList hands the state a snapshot, so later edits to allHotwords do not change what is
        // shown.
        showState(SuccessResult(allHotwords.toList()))
        ToastUtils.showResourceText(
            requireContext(),
            R.string.hot_word_delete_failed,
            style = ToastUtils.Style.ERROR,
        )
    }
}
