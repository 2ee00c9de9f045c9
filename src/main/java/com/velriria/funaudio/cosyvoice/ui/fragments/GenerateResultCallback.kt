/*
 * Handles the outcome of a daily review generation started from RecordReviewClickListener. It
 * drops results from stale requests, cancels the pending timeout runnable, and releases the
 * animation on every card holder. On success it binds the first status-0 card for the date;
 * otherwise it binds the promo card, after an error toast on failure.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.tools.ToastUtils.Style

internal class GenerateResultCallback(
    private val owner: RecordReviewCardController,
    private val requestId: Int,
    private val date: String,
    private val startedAtMs: Long
) : DailyReviewApi.GenerateCallback {
    override fun onResult(rc: Int) {
        // 仅处理最新一次生成请求的结果
        if (requestId != owner.generateRequestId) return
        // Removes the delayed runnable from mainHandler and clears the field, so it no longer
        // fires for a request that has already finished.
        owner.generateTimeout?.let { owner.mainHandler.removeCallbacks(it) }
        owner.generateTimeout = null

        val d = date
        for (holder in owner.cardViews) {
            owner.releaseCardAnimation(holder)
        }

        if (rc == 0) {
            Logger.i("RecordReviewModule", "generate ok date=$d cost=${System.currentTimeMillis() - startedAtMs}ms")
            // Queries a one-day range and takes the first card with status 0; if there is none,
            // the promo card is bound with its own reason.
            val card = DailyReviewApi.queryCards(d, d).firstOrNull { it.status == 0 }
            if (card != null) {
                owner.bindDataCard(card, "generate_ok")
            } else {
                Logger.e("RecordReviewModule", "generate ok but card missing date=" + d)
                owner.bindPromoCard(d, "generate_ok_no_card")
            }
            return
        }

        Logger.e("RecordReviewModule", "generate failed date=$d rc=$rc")
        // requireContext throws IllegalStateException if the fragment is no longer attached when
        // the result arrives.
        ToastUtils.showResourceText(owner.fragment.requireContext(), R.string.ai_record_review_generate_failed, null, Style.ERROR, 28)
        owner.bindPromoCard(d, "generate_failed")
    }
}
