/*
 * Dispatches clicks on review-card views by kind, with any kind other than 0 or 1 going to the
 * footer binding. Kind 0 starts generation only when the card is not already generating and the
 * account is not anonymous. It then sets the state, shows the generating view on every holder,
 * posts a timeout runnable and calls DailyReviewApi.generate.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import androidx.profileinstaller.a_2
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

// 回顾卡片点击：0 生成卡片，1/2 把当前日期交给头部/底部回调
class RecordReviewClickListener(
    private val owner: RecordReviewCardController,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val generating = RecordReviewModuleManager.CardState.GENERATING
                // A click while the state is already GENERATING does nothing, so repeated taps do
                // not start parallel requests.
                if (owner.cardState != generating) {
                    if (AccountManager.getState() == AccountManager.AccountState.ANONYMOUS) {
                        Logger.w("RecordReviewModule", "generate blocked reason=anonymous date=" + owner.todayDate)
                        ToastUtils.showResourceText(owner.fragment.requireContext(), R.string.ai_record_review_login_required, null, null, 60)
                    } else {
                        val date = owner.todayDate
                        owner.updateCardState(generating, "user_click")
                        for (holder in owner.cardViews) {
                            owner.showGeneratingState(holder)
                        }
                        // Each new request gets the next id; GenerateResultCallback compares it
                        // with generateRequestId, so only the newest request's result is applied.
                        val requestId = owner.generateRequestId + 1
                        owner.generateRequestId = requestId
                        val startedAtMs = System.currentTimeMillis()
                        Logger.i("RecordReviewModule", "generate start date=$date")
                        // 生成超时 watchdog，60s 后执行
                        val timeout = a_2(owner, requestId, date, 7)
                        // Storing the runnable in generateTimeout lets GenerateResultCallback
                        // remove it from mainHandler when a result arrives first.
                        owner.generateTimeout = timeout
                        owner.mainHandler.postDelayed(timeout, 60000L)
                        // Generation starts only after the state, the views and the timeout are
                        // set up; the callback gets the same id and start time and logs the
                        // elapsed cost from them.
                        DailyReviewApi.generate(date, GenerateResultCallback(owner, requestId, date, startedAtMs))
                    }
                }
            }
            1 -> owner.headerBinding.onClick(view)
            else -> owner.footerBinding.onClick(view)
        }
    }
}
