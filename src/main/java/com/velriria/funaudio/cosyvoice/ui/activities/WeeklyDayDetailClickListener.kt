/*
 * Click handler for the weekly day detail page, set up by index; index 0 runs a chain of
 * early-return checks before any dialog is built.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.view.View
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

/** 重新生成按钮点击：生成中时忽略；匿名用户或当前不可重新生成时吐司提示，否则弹出重新生成确认框。其他索引关闭页面。 */
class WeeklyDayDetailClickListener(private val _index: Int, private val act: WeeklyDayDetailActivity) : View.OnClickListener {
  override fun onClick(v: View?) {
    when (_index) {
      0 -> {
        // The checks run in this order, so a tap during generation shows no toast, even for an
        // anonymous user.
        if (act.generating) return
        if (AccountManager.getState() == AccountManager.AccountState.ANONYMOUS) {
          ToastUtils.showResourceText(act, R.string.dailyReviewGenerateToastAnonymous)
          return
        }
        if (!act.canRegenerate) {
          ToastUtils.showResourceText(act, R.string.day_detail_cannot_regenerate)
          return
        }
        val title = act.getString(R.string.dailyReviewRegenerateConfirmTitle)
        val subtitle = act.getString(R.string.dailyReviewRegenerateConfirmSubtitle)
        val cancelText = act.getString(R.string.dailyReviewRegenerateConfirmCancel)
        val confirmText = act.getString(R.string.dailyReviewRegenerateConfirmOk)
        // The dialog is shown under the tag weekly_regenerate_confirm and carries the request key
        // req_weekly_regenerate for its result.
        FragmentFactory.newConfirmDialog(
          title = title, message = subtitle,
          cancelText = cancelText, confirmText = confirmText,
          requestKey = "req_weekly_regenerate"
        ).show(act.supportFragmentManager, "weekly_regenerate_confirm")
      }
      else -> act.finish()
    }
  }
}
