/*
 * Handles a tag click by committing its text. With dispatchType 0, it goes through the input
 * method service's session: any pending composition is closed with a space first, and each
 * successful commit is counted. Any other type hands the text to the delegate. The result is
 * always Unit.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService

class TextCommitHandler(val delegate: listeners.ActivityListener, val dispatchType: Int) :
    callbacks.OnTagClickListener {
    override fun handle(text: Any): Any {
        // A non-String argument throws ClassCastException.
        val s = text as String
        when (dispatchType) {
            0 -> {
                val fa = delegate.owner as FunAudioInputMethodService
                // onKeyboardEdit runs even when nothing is committed afterwards.
                fa.onKeyboardEdit()
                val iC = fa.inputSession
                // Nothing is committed when there is no session or the text is empty.
                if (iC != null && !s.isEmpty()) {
                    val fd = iC.inputDelegate
                    if (fd.hasComposition()) fd.commitSpace()
                    // A non-null result from commitText is treated as a successful commit.
                    if (iC.commitText(s) != null) {
                        AppSupportUtils.incrementOpenCount()
                    }
                }
            }

            else -> {
                delegate.submitText(s)
            }
        }
        val unit = Unit
        return unit
    }
}
