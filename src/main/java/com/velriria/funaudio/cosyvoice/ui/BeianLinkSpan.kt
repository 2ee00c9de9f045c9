/*
 * A clickable span for the registration number text. Kind 0 opens one public registration site and
 * any other kind opens another, with the span text passed as the page title.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * 备案号 ClickableSpan
 */
internal class BeianLinkSpan(
    private val activity: AboutActivity,
    private val text: String,
    private val color: Int,
    private val kind: Int
) : ClickableSpan() {
    override fun onClick(widget: android.view.View) {
        when (kind) {
        0 -> {
            val about = activity
            about.openWebPage(
                "https://beian.miit.gov.cn/",
                text,
            )
        }
        else -> {
            val about = activity
            about.openWebPage(
                "https://beian.cac.gov.cn/#/index",
                text,
            )
        }
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // Both kinds draw the same way, in the given color with an underline.
        when (kind) {
        0 -> {
            ds.color = color
            ds.isUnderlineText = true
        }
        else -> {
            ds.color = color
            ds.isUnderlineText = true
        }
        }
    }
}
