/*
 * Serves two roles, chosen by constructor: one takes an activity and a request id and handles a
 * regenerate result, the other takes a SideSheetBehavior and a state and acts as an accessibility
 * command. onResult and perform each cast fragmentArg to their own type, so calling one on an
 * instance built by the other constructor throws ClassCastException.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import com.velriria.funaudio.cosyvoice.R
import android.view.View
import com.google.android.material.sidesheet.SideSheetBehavior
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import androidx.core.view.accessibility.AccessibilityViewCommand

/**
 * 重新生成请求结果回调：只处理与当前请求序号一致的结果，清除超时任务后刷新内容或提示失败。
 * 也用作侧边栏的视图操作，将 [SideSheetBehavior] 切换到指定状态。
 */
class WeeklyRegenerateCallback :
  DailyReviewApi.GenerateCallback,
  AccessibilityViewCommand {

  /** 所属页面或侧边栏行为 */
  private val fragmentArg: Any

  /** 请求序号，或侧边栏要切换到的状态 */
  private val message: Int

  constructor(message: Int, activity: WeeklyDayDetailActivity) {
    this.message = message
    this.fragmentArg = activity
  }

  constructor(behavior: SideSheetBehavior<*>, message: Int) {
    this.fragmentArg = behavior
    this.message = message
  }

  override fun onResult(rc: Int) {
    val act = fragmentArg as WeeklyDayDetailActivity
    // 已发起更新的请求时忽略旧请求的结果
    if (message != act.regenerateRequestId) {
      return
    }
    val pending = act.timeoutRunnable
    // Cancelling the pending timeout keeps it from firing after the result has arrived.
    if (pending != null) {
      act.handler.removeCallbacks(pending)
    }
    act.timeoutRunnable = null
    act.generating = false
    act.updateRegenerateButton()
    // An rc of 0 reloads the summary; any other code is logged and shown as an error toast.
    if (rc == 0) {
      Logger.i("WeeklyDayDetail", "regenerate ok date=" + act.date)
      act.loadSummary()
      return
    }
    Logger.e("WeeklyDayDetail", "regenerate failed date=" + act.date + " rc=" + rc)
    ToastUtils.showResourceText(act, R.string.day_detail_regenerate_failed, style = ToastUtils.Style.ERROR)
  }

  override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
    (fragmentArg as SideSheetBehavior<*>).setState(message)
    // The command is always reported as handled.
    return true
  }
}
