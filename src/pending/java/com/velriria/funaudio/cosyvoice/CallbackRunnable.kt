/*
 * Carries an asynchronous result and applies it when run, choosing the handler by type. Both
 * constructors fill the same five fields. The detail constructor fixes type at 1, stores isFinal
 * in success and the result code in errorReason. The general constructor takes type directly. Type
 * 0 forwards to AccountManager.notifyDeleteAccountResult. Type 1 feeds a MeetingDetail into a
 * SelreTraDetailActivity and manages event listening and the engine session. Any other type
 * updates an AccountDeletionActivity after deletion.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Intent
import android.view.ViewGroup
import com.taobao.login4android.Login
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.AccountDeletionActivity
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import selretra.data.MeetingDetail

/**
 * 按 type 分发异步结果的 Runnable：0 为注销账号回调，1 为详情加载结果，其他为注销页结果处理。
 */
class CallbackRunnable : Runnable {

    val type: Int
    val callback: Any?
    val success: Boolean
    val errorReason: Int
    /**
     * Holds a String from the general constructor or a MeetingDetail from the detail constructor;
     * run casts it according to type, so type and data must match.
     */
    val data: Any?

    /**
     * 详情加载结果（type=1）。
     */
    constructor(activity: SelreTraDetailActivity, code: Int, record: MeetingDetail?, isFinal: Boolean) {
        this.type = 1
        this.callback = activity
        // For type 1, success means the result is final, not that loading succeeded; success is
        // judged by errorReason below.
        this.success = isFinal
        this.errorReason = code
        this.data = record
    }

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
            0 -> {
                val cb = callback as AccountManager.DeleteAccountCallback
                val msg = this.data as String?
                AccountManager.notifyDeleteAccountResult(cb, this.success, this.errorReason, msg)
            }
            1 -> {
                val activity = callback as SelreTraDetailActivity

                // 如果 Activity 正在结束或已销毁，直接返回
                if (activity.isFinishing || activity.isDestroyed) {
                    // A closing activity gets no UI updates, no listening start and no session
                    // release.
                    return
                }

                // Only code 0 with a non-null detail counts as loaded. Any other code, or a null
                // detail, falls through to the empty-or-failed handling below.
                if (errorReason == 0) {
                    val meeting = data as MeetingDetail?
                    if (meeting != null) {
                        // 成功情况
                        val transcripts = meeting.transcripts
                        // Example: a final result, transcript window open, transcripts not edited
                        // and three transcripts gives true, so applyDetail leaves the open
                        // window's transcripts alone. A non-final result never skips either
                        // projection.
                        val skipTranscriptProjection = success &&
                                activity.transcriptWindowOpen &&
                                !meeting.transcriptEdited &&
                                transcripts.isNotEmpty()
                        val skipSummaryProjection = success &&
                                activity.summaryWindowOpen &&
                                !meeting.summaryEdited &&
                                meeting.aiSummaries.isNotEmpty()
                        if (skipTranscriptProjection || skipSummaryProjection) {
                            Logger.i("SelreTraDetailActivity", "onDetailStreamResult: " +
                                    "skip stale projection cause=edited_window recordId=${activity.recordId} " +
                                    "isFinal=$success skipTranscripts=$skipTranscriptProjection skipAiSummaries=$skipSummaryProjection")
                        }
                        activity.applyDetail(meeting, success,
                            skipTranscriptProjection = skipTranscriptProjection,
                            skipSummaryProjection = skipSummaryProjection
                        )
                        // Logged after applyDetail, so the log follows the view update.
                        Logger.i("SelreTraDetailActivity", "loadDetail: isFinal=$success status=${meeting.status} transcripts=${transcripts.size}")
                        val lastStatus = meeting.status
                        // Status 0 or 1 counts as still in progress. Any other status is terminal
                        // and leads to the cleanup below.
                        val needListen = lastStatus == 1 || lastStatus == 0
                        // The listeningActive check keeps a second final in-progress result from
                        // starting listening again.
                        if (success && needListen && !activity.listeningActive) {
                            // 仍在进行中：未监听则开始监听
                            activity.startEventListening()
                        }
                        // 终态：解除摘要增量监听并释放会话
                        if (success && !needListen) {
                            // The summary delta listener is cleared before the session is
                            // released.
                            SelreTraEngine.setSummaryDeltaListener(null)
                            val handle = activity.unlockQueryHandle
                            // A handle of 0 or less means no session is held. Resetting it to 0
                            // afterwards makes a repeated terminal result skip the release.
                            if (handle > 0) {
                                try {
                                    SelreTraEngine.releaseSession(handle)
                                } catch (e: Exception) {
                                    // 忽略释放失败
                                }
                                // Reached even when releaseSession throws, because the catch
                                // swallows the exception.
                                activity.unlockQueryHandle = 0L
                            }
                        }
                        // Leaving here keeps a loaded detail out of the empty-detail handling
                        // below.
                        return
                    }
                }

                // 详情为空或加载失败
                if (success) {
                    if (activity.listeningActive) {
                        // Only a final empty or failed result while listening shows the footer.
                        // Non-final empty results change nothing.
                        activity.detailViewModel.footerVisible.value = true
                    }
                    Logger.w("SelreTraDetailActivity", "loadDetail returned empty, cause=empty_detail resultCode=$errorReason recordId=${activity.recordId}")
                }
            }
            else -> {
                // Any type other than 0 or 1 must carry a non-null AccountDeletionActivity, or
                // this cast throws.
                val activity = callback as AccountDeletionActivity
                // 移除 ContentView
                activity.contentFrame?.let { contentFrame ->
                    (contentFrame.parent as? ViewGroup)?.removeView(contentFrame)
                }
                // After detaching, the field is nulled so a later run has no frame to remove.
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
                        // Brings an existing MainActivity to the top and finishes the activities
                        // above it rather than creating another instance.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    activity.startActivity(intent)
                    activity.finish()
                } else {
                    // 删除失败
                    Logger.e("AccountDeletionActivity", "deleteAccount failed: errorReason=$errorReason, msg=${data as String?}")
                    // Lets the user retry after a failed deletion.
                    activity.btnSubmit.isClickable = true
                    // Several codes share one message: -4, -3 and -2 all map to the retry text,
                    // and unlisted codes such as 0 map to delete-failed.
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
