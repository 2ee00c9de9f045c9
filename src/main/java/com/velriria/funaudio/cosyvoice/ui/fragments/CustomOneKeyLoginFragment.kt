/*
 * Applies the same customization to the one-key login screen. The protocol text is built from the
 * base class's title and URL fields, then styled and linked through AppSupportUtils. The protocol
 * dialog is CustomProtocolDialogFragment, and resume and pause report page events under the name
 * custom_one_key_login.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.ali.user.mobile.base.ui.BaseActivity
import com.ali.user.mobile.login.ui.OneKeyLoginFragment
import com.taobao.login4android.ui.TaobaoRegProtocolDialogFragment
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.Stat
import formatting.TimeFormatter

class CustomOneKeyLoginFragment : OneKeyLoginFragment() {

    var resumeTime = 0L

    override fun generateProtocol() {
        val activity: BaseActivity = mAttachedActivity
        val model = AppSupportUtils.buildProtocolModelWithHeader(
            activity, mProtocolTitle, mProtocolUrl, !isHistoryMode
        )
        // Styling is skipped when the protocol view is null, but applyProtocolLinks is still
        // called with it.
        mProtocolView?.let { TimeFormatter.styleText(it, 1, 16f) }
        AppSupportUtils.applyProtocolLinks(model, activity, mProtocolView, pageName, pageSpm)
    }

    override fun getRrotocolFragment(): TaobaoRegProtocolDialogFragment {
        return CustomProtocolDialogFragment()
    }

    override fun onResume() {
        super.onResume()
        resumeTime = System.currentTimeMillis()
        Stat.track(
            "page_view",
            100,
            mapOf("page_name" to "custom_one_key_login")
        )
    }

    override fun onPause() {
        super.onPause()
        // Milliseconds since the matching onResume stored resumeTime.
        val duration = System.currentTimeMillis() - resumeTime
        Stat.track(
            "page_close",
            101,
            mapOf("page_name" to "custom_one_key_login", "duration_ms" to duration.toString())
        )
    }
}
