/*
 * Customizes the mobile-number login screen. Alerts with a blank title and no cancel button become
 * toasts. The protocol line is rebuilt and styled through AppSupportUtils, and the protocol dialog
 * becomes CustomProtocolDialogFragment. Each resume and pause reports a page view, then a page
 * close carrying the time between them.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.DialogInterface
import android.text.TextUtils
import android.widget.Toast
import com.ali.user.mobile.base.ui.BaseActivity
import com.ali.user.mobile.login.ui.AliUserMobileLoginFragment
import com.taobao.login4android.ui.TaobaoRegProtocolDialogFragment
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.Stat
import formatting.TimeFormatter

class CustomMobileLoginFragment : AliUserMobileLoginFragment() {

    /**
     * Wall-clock time of the latest onResume in milliseconds; onPause subtracts it from the
     * current time to get the visible duration.
     */
    var resumeTime = 0L

    override fun alert(
        title: String?,
        msg: String?,
        confirmButtonText: String?,
        confirmClick: DialogInterface.OnClickListener?,
        cancelButtonText: String?,
        cancelClick: DialogInterface.OnClickListener?
    ) {
        // 不展示系统对话框
        if (TextUtils.isEmpty(title) && cancelButtonText == null) {
            // Reached only when the title is null or empty and there is no cancel button; msg is
            // shown as a toast, and the confirm text and listener are dropped. For example, title
            // "" with cancel null shows a toast, while title "Error" falls through to the dialog.
            toast(msg, Toast.LENGTH_SHORT)
            return
        }
        super.alert(title, msg, confirmButtonText, confirmClick, cancelButtonText, cancelClick)
    }

    override fun generateProtocol(protocolTitle: String?, protocolUrl: String?) {
        val activity: BaseActivity = mAttachedActivity
        val model = AppSupportUtils.buildProtocolModelWithHeader(
            activity, protocolTitle, protocolUrl, !isHistoryMode
        )
        mProtocolTV?.let { TimeFormatter.styleText(it, 1, 16f) }
        AppSupportUtils.applyProtocolLinks(model, activity, mProtocolTV, pageName, pageSpm)
    }

    override fun getRrotocolFragment(): TaobaoRegProtocolDialogFragment {
        // Any protocol dialog the base class requests through this method is the custom one.
        return CustomProtocolDialogFragment()
    }

    override fun onResume() {
        super.onResume()
        resumeTime = System.currentTimeMillis()
        Stat.track(
            "page_view", 100,
            mapOf("page_name" to "custom_mobile_login")
        )
    }

    override fun onPause() {
        super.onPause()
        // Resumed at 1000 ms and paused at 4500 ms gives "3500", sent as a string.
        val duration = System.currentTimeMillis() - resumeTime
        Stat.track(
            "page_close", 101,
            mapOf("page_name" to "custom_mobile_login", "duration_ms" to duration.toString())
        )
    }
}
