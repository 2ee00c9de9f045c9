/*
 * Applies a stored account-deletion result to an AccountDeletionActivity when run. The constructor
 * only saves its five arguments. run casts callback to that activity and removes its contentFrame
 * overlay. On success it logs out and returns to MainActivity. On failure it re-enables the submit
 * button and shows an error toast chosen from errorReason.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Intent
import android.view.ViewGroup
import com.taobao.login4android.Login
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.AccountDeletionActivity
import com.velriria.funaudio.cosyvoice.ui.MainActivity

/**
 * 按 type 分发异步结果的 Runnable：0 为注销账号回调，1 为详情加载结果，其他为注销页结果处理。
 * (Build copy: only the deletion page's result; the full file is in src/pending.)
 */
class CallbackRunnable : Runnable {

    /**
     * Stored but not used to pick a path: the when in run has only an else branch, so every value,
     * 0 and 1 included, reaches the deletion handling.
     */
    val type: Int
    val callback: Any?
    val success: Boolean
    val errorReason: Int
    val data: Any?

    constructor(
            callback: Any?,
            success: Boolean,
            errorReason: Int,
            data: String?,
            type: Int
    ) {
        this.type = type
        this.callback = callback
        this.success = success
        this.errorReason = errorReason
        this.data = data
    }

    override fun run() {
        when (type) {
            else -> {
                // callback must be a non-null AccountDeletionActivity, otherwise this cast throws
                // before any UI work.
                val activity = callback as AccountDeletionActivity
                // 移除 ContentView
                activity.contentFrame?.let { contentFrame ->
                    (contentFrame.parent as? ViewGroup)?.removeView(contentFrame)
                }
                // Nulling the field after detaching means a repeated run finds nothing to remove,
                // since the let above skips a null frame.
                activity.contentFrame = null

                if (success) {
                    // 删除成功
                    Logger.i("AccountDeletionActivity", "deleteAccount success")

                    // 退出登录
                    Login.logout(null)

                    // 显示成功提示
                    ToastUtils.showLong(activity, activity.getString(R.string.account_deletion_success_toast), ToastUtils.Style.SUCCESS, 28)

                    // 跳首页并清栈
                    val intent = Intent(activity, MainActivity::class.java).apply {
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task
                        // and finishes the activities above it, instead of stacking a new
                        // instance.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    activity.startActivity(intent)
                    activity.finish()
                } else {
                    // 删除失败
                    Logger.e("AccountDeletionActivity", "deleteAccount failed: errorReason=$errorReason, msg=${data as String?}")
                    // Restores the button so the user can submit again after a failure.
                    activity.btnSubmit.isClickable = true
                    // For example, -3 selects the retry message, while 0 or -5 fall to the generic
                    // delete-failed message.
                    val userMsg = when (errorReason) {
                        -6 -> activity.getString(R.string.account_deletion_toast_confirmation_error)
                        -4,
                        -3,
                        -2 -> activity.getString(R.string.account_deletion_toast_failed_retry)
                        -1 -> activity.getString(R.string.account_deletion_toast_cancelled)
                        else -> activity.getString(R.string.account_deletion_toast_delete_failed)
                    }
                    ToastUtils.showLong(activity, userMsg, ToastUtils.Style.ERROR, 28)
                }

                return
            }
        }
    }
}
