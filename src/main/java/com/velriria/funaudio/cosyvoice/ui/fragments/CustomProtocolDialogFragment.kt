/*
 * Protocol dialog returned by both custom login fragments. It fills its text view with a titled,
 * linked protocol and sizes its window each time it starts.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import com.taobao.login4android.ui.TaobaoRegProtocolDialogFragment
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.R
import formatting.TimeFormatter

class CustomProtocolDialogFragment : TaobaoRegProtocolDialogFragment() {

    override fun generateContent(view: View?) {
        // With no attached activity there is no context for the title resource, so no content is
        // built.
        val ctx = activity ?: return
        val title = ctx.getString(R.string.taobao_onkey_dialog_title)
        val model = AppSupportUtils.buildProtocolModel(
            ctx, title, mOneKeyProtocol, mOneKeyProtocolUrl
        )
        mContentTV?.let { TimeFormatter.styleText(it, 1, 20f) }
        AppSupportUtils.applyProtocolLinks(model, ctx, mContentTV, mPageName, mPageSpm)
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart; when there is no dialog or window, the block is skipped.
        dialog?.window?.apply {
            val density = resources.displayMetrics.density
            // Width is 294dp capped at screen width minus 48dp. Density 3 on a 1080px screen gives
            // min(882, 936) = 882, while density 2 on 600px gives min(588, 504) = 504.
            val w = Math.min(
                (294 * density).toInt(),
                resources.displayMetrics.widthPixels - (48 * density).toInt()
            )
            setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.5f)
        }
    }
}
