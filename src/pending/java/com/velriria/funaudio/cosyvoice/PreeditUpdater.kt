/*
 * Applies preedit state when run: it stores showBar as candidateAlwaysShown, writes the text into
 * the voice panel's keyboard view or as editor composing text, and then marks the panel's preedit
 * active or inactive.
 */
package com.velriria.funaudio.cosyvoice

/** 刷新 preedit：写入键盘面板，或作为 composing 文本提交给当前输入框。 */
class PreeditUpdater(
    private val service: FunAudioInputMethodService,
    private val showBar: Boolean,
    private val inline: Boolean,
    private val isInlineShown: Boolean,
    private val text: String
) : Runnable {

    override fun run() {
        val ime = service
        val wasShown = ime.candidateAlwaysShown
        ime.candidateAlwaysShown = showBar
        if (inline) {
            val vp = ime.voicePanel
            if (vp != null) {
                val safe = if (showBar && isInlineShown) text else ""
                vp.keyboardContainerView.setPreedit(safe)
            }
            ime.updateInputView()
        } else if (showBar || wasShown) {
            val ic = ime.currentInputConnection
            if (ic != null) {
                if (showBar && isInlineShown) {
                    ic.setComposingText(text, 1)
                } else {
                    ic.setComposingText("", 0)
                }
                ime.resetSelectionState()
            }
        }
        val vp = ime.voicePanel
        vp?.setKeyboardPreeditActive(showBar)
    }
}
