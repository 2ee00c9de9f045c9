/*
 * Handles a key click: it gives a keyboard-tap haptic when FeedbackSettings allows it, then passes
 * the view's tag to the host listener's onKeyText if that tag is a String.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.view.HapticFeedbackConstants
import android.view.View

import settings.FeedbackSettings

/**
 * 按钮点击：震动 + 输出按钮 tag 中的文本。
 */
internal class DeleteKeyClickListener(private val host: KeyboardPagerView) : View.OnClickListener {
    override fun onClick(v: View) {
        if (FeedbackSettings.hapticEnabled) {
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
        val tag = v.tag
        val text = tag as? String
        if (text != null) {
            host.listener?.onKeyText(text)
        }
    }
}
