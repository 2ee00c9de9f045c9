/*
 * Turns the outcome of an add request into the next UiState. On failure it shows a toast and
 * returns IdleState. On success it updates hotwordQuota from the manual quota when one is present
 * and records the finish event. It then takes one of three paths. If the manual limit was hit, it
 * reloads and returns PartialFailedState or LoadingState. If there are invalid items, it shows a
 * long toast with the reasons and returns PartialFailedState. Otherwise it shows a success toast
 * and returns LoadingState.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HotwordAddResult
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * 处理添加热词的结果：
 * - 存在 status=4 的无效项，或手动配额已满且 rejectedByLimit > 0 → 按配额上限处理，
 *   有被拒项时返回 PartialFailedState
 * - `operationResult.hasInvalidItems()` → `buildInvalidHotwordMessage` + `collectInvalidHotwords` → PartialFailedState
 *   保留被拒项在输入框供修改
 */
internal fun HotWordsFragment.handleAddHotwordsResult(
    result: Result<HotwordAddResult>,
    words: Array<String>,
): UiState {
    result.onFailure {
        // 异常路径：回 IdleState 保留输入框
        Logger.e("HotWordsFragment", "addHotwords failed, keeping input for retry")
        ToastUtils.showResourceText(
            requireContext(),
            R.string.send_hot_words_failed,
            style = ToastUtils.Style.ERROR,
        )
        return IdleState.INSTANCE
    }

    // This cannot throw, because the failure case has already returned.
    val addResult = result.getOrThrow()
    val operationResult = addResult.operationResult
    val invalidItems = operationResult.invalidItems

    // Without a manual quota in the result, hotwordQuota keeps its previous value.
    addResult.quotaSet
        ?.takeIf { it.hasManual }
        ?.manual
        ?.let { hotwordQuota = it }

    Stat.track(
        "result",
        114,
        mapOf("position" to "hot_words_add_hotword_finish"),
        priority = Stat.Priority.LOW,
    )

    val manualQuota = addResult.quotaSet?.takeIf { it.hasManual }?.manual
    if (manualQuota != null) {
        // Comparing with true turns a null invalidItems into false.
        val hitInvalidStatusByLimit = invalidItems?.any { item ->
            item.status == 4
        } == true
        // Example: used 20, limit 20 and rejectedByLimit 2 gives true. With used 19 it is false,
        // and the flow falls through to the invalid-item check.
        val rejectedByLimitFallback = !hitInvalidStatusByLimit &&
            manualQuota.used >= manualQuota.limit && manualQuota.rejectedByLimit > 0

        if (hitInvalidStatusByLimit || rejectedByLimitFallback) {
            Logger.w(
                "HotWordsFragment",
                "addHotwords hit manual limit, rejectedByLimit=${manualQuota.rejectedByLimit}",
            )
            loadHotwords()
            val mq = addResult.quotaSet?.takeIf { it.hasManual }?.manual
            // The quota-full toast needs maxLimitReached as well. Otherwise the user is offered
            // the equity share for the "hotword_manual" scene.
            if (mq != null && mq.used >= mq.limit && mq.maxLimitReached) {
                showQuotaFullToast(mq.limit)
            } else {
                performEquityShare("hotword_manual")
            }
            // rejected is null when invalidItems is null, and then the state below is
            // LoadingState.
            val rejected = invalidItems?.let { collectInvalidWords(words, it) }
            if (rejected != null && rejected.isNotEmpty()) {
                return PartialFailedState(rejected)
            }
            return LoadingState.INSTANCE
        }
    }

    if (operationResult.hasInvalidItems()) {
        val message = invalidReasonsText(invalidItems!!)
        Logger.w("HotWordsFragment", "addHotwords partial failure: $message")
        ToastUtils.showLong(requireContext(), message = message)
        loadHotwords()
        // Returning the rejected words keeps them in the input box so the user can edit them.
        return PartialFailedState(collectInvalidWords(words, invalidItems))
    }

    Logger.d("HotWordsFragment", "addHotwords success, refreshing list")
    ToastUtils.showResourceText(
        requireContext(),
        R.string.send_hot_words_success,
        style = ToastUtils.Style.SUCCESS,
    )
    loadHotwords()
    return LoadingState.INSTANCE
}
