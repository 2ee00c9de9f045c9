/*
 * Applies one translation result to the detail screen once three checks pass: the screen is still
 * alive, the record is the same, and the request sequence is the latest. A successful payload is
 * keyed as targetLanguage, "|" and the joined content kinds, and the key is stored in
 * lastAppliedTranslation. This lets a final result that matches what is already shown skip
 * rendering again. A failed final result resyncs the mode, then the result code picks the toast
 * and log level. A failed non-final result changes nothing.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import selretra.data.MeetingDetail

/**
 * 翻译请求结果在主线程上的处理：
 * 校验页面、记录和请求序号仍然有效后，应用翻译内容；最终结果失败时提示并记录日志。
 */
class HistoryDetailShowListener(
    val activity: SelreTraDetailActivity,
    val recordId: String,
    val seq: Long,
    val isFinal: Boolean,
    val resultCode: Int,
    val result: MeetingDetail?,
    val targetLanguage: String
) : Runnable {

    override fun run() {
        // A finished or destroyed activity must not have its views touched.
        if (activity.isFinishing || activity.isDestroyed) return
        // translationSeq is incremented on every new language selection, so results from an older
        // request or from another record are dropped here.
        if (activity.recordId != recordId || seq != activity.translationSeq) return
        // 最终结果与上次已应用的翻译一致时，不再重复应用
        if (isFinal && resultCode == 0 && result != null) {
            val newApplied = targetLanguage + "|" + SelreTraDetailActivity.joinContentKinds(result)
            if (newApplied == activity.lastAppliedTranslation) {
                activity.syncTranslationMode()
                Logger.i(
                    "SelreTraDetailActivity",
                    "requestTranslation final no-change, skip re-apply: targetLanguage=$targetLanguage ready=${SelreTraDetailActivity.joinContentKinds(result)}"
                )
                return
            }
        }
        if (resultCode == 0 && result != null) {
            val applied = targetLanguage + "|" + SelreTraDetailActivity.joinContentKinds(result)
            activity.updateTranslationDisplayMode(result, true, false, false)
            // The key is stored after the result is applied, which is what lets the no-change
            // check above match a later final result.
            activity.lastAppliedTranslation = applied
            Logger.w(
                "SelreTraDetailActivity",
                "requestTranslation delta applied: targetLanguage=$targetLanguage isFinal=$isFinal ready=${SelreTraDetailActivity.joinContentKinds(result)}"
            )
        } else if (isFinal) {
            // The mode is resynced only for a failed final result; failed intermediate results
            // fall through with no effect.
            activity.syncTranslationMode()
            // Code -6 is logged as a cancellation with no toast. Code -13 shows the
            // content-rejected toast. Any other code shows the generic failure toast and logs an
            // error.
            if (resultCode == -6) {
                Logger.i(
                    "SelreTraDetailActivity",
                    "requestTranslation canceled: targetLanguage=$targetLanguage"
                )
            } else if (resultCode == -13) {
                ToastUtils.showResourceText(activity, R.string.selretra_content_rejected, null, ToastUtils.Style.ERROR)
                Logger.w(
                    "SelreTraDetailActivity",
                    "requestTranslation content rejected: cause=content_rejected rc=$resultCode targetLanguage=$targetLanguage"
                )
            } else {
                ToastUtils.showResourceText(activity, R.string.selretra_toast_translate_failed, null, ToastUtils.Style.ERROR)
                Logger.e(
                    "SelreTraDetailActivity",
                    "requestTranslation failed: cause=engine_result rc=$resultCode targetLanguage=$targetLanguage"
                )
            }
        }
    }
}
