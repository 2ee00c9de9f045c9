package com.velriria.funaudio.cosyvoice.ui.activities

import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * 重新生成请求结果回调：只处理与当前请求序号一致的结果，清除超时任务后刷新内容或提示失败。
 * (Build copy: only the day detail's form; the side sheet's view action stays in the full file in
 * src/pending.)
 */
class WeeklyRegenerateCallback(private val message: Int, private val fragmentArg: WeeklyDayDetailActivity) :
  DailyReviewApi.GenerateCallback {

  override fun onResult(rc: Int) {
    val act = fragmentArg
    // 已发起更新的请求时忽略旧请求的结果
    if (message != act.regenerateRequestId) {
      return
    }
    val pending = act.timeoutRunnable
    // The timeout is cancelled before the result is handled, so it cannot fire after this one.
    if (pending != null) {
      act.handler.removeCallbacks(pending)
    }
    act.timeoutRunnable = null
    act.generating = false
    act.updateRegenerateButton()
    // rc 0 means success and reloads the summary; any other code logs it and shows an error toast.
    if (rc == 0) {
      Logger.i("WeeklyDayDetail", "regenerate ok date=" + act.date)
      act.loadSummary()
      return
    }
    Logger.e("WeeklyDayDetail", "regenerate failed date=" + act.date + " rc=" + rc)
    ToastUtils.showResourceText(act, 2131887320, style = ToastUtils.Style.ERROR)
  }
}
