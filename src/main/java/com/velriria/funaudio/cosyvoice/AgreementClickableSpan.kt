/*
 * Clickable span for agreement links in text. A tap sends a tracking event, and drawing sets the
 * link's colour and underline according to type.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.ali.user.mobile.log.UserTrackAdapter
import com.ali.user.mobile.register.ProtocolModel

class AgreementClickableSpan(
    val model: ProtocolModel,
    val context: Context,
    val trackCode: String,
    val trackPage: String,
    val type: Int
) : ClickableSpan() {
    /**
     * Both branches send the same "agreement" control event with the given code and page, so type
     * does not change what a click does.
     */
    override fun onClick(widget: View) {
        if (type == 0) {
            UserTrackAdapter.control(trackCode, trackPage, "agreement")
        } else {
            UserTrackAdapter.control(trackCode, trackPage, "agreement")
        }
    }

    /**
     * Each branch first applies the default span styling. Type 0 then draws an underlined link,
     * and any other type draws a plain one.
     */
    override fun updateDrawState(ds: TextPaint) {
        if (type == 0) {
            super.updateDrawState(ds)
            val protocolItemColor = model.protocolItemColor
            // The colour is a resource id and is applied only when it is positive, so 0 keeps the
            // colour from the default styling.
            if (protocolItemColor > 0) {
                ds.color = ContextCompat.getColor(context, protocolItemColor)
            }
            ds.isUnderlineText = true
        } else {
            super.updateDrawState(ds)
            val protocolItemColor = model.protocolItemColor
            if (protocolItemColor > 0) {
                ds.color = ContextCompat.getColor(context, protocolItemColor)
            }
            ds.isUnderlineText = false
        }
    }
}
