/*
 * Completion callback that routes a value from the keyboard to a service action chosen by type.
 * The actions are adding a hotword, picking a single-character candidate, dismissing the bubble
 * menu, or showing a message. Values are cast per type, so a non-String value throws, and so does
 * null where a non-null String is required.
 */
package com.velriria.funaudio.cosyvoice

import callbacks.Completion
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

class ServiceActionHandler(
    val service: FunAudioInputMethodService,
    val type: Int
) : Completion {
    /**
     * handle returns Unit, which becomes the completion's result.
     */
    override fun apply(arg: Any?): Any? = handle(arg)

    fun handle(value: Any?) {
        when (type) {
            0 -> {
                val word = value as String
                service.addHotwordFromLongPress(word)
            }

            1 -> {
                val text = value as String?
                val session = service.inputSession
                val inputDelegate = session.delegate
                // Nothing happens when the session is inactive or the text is null or empty.
                if (inputDelegate.isSessionActive && !text.isNullOrEmpty()) {
                    Logger.d("FunaudioInputDelegate", "selectSingleCharCandidate: text='$text'")
                    val accepted = KeyboardEngine.selectSingleCharCandidate(
                        inputDelegate.sessionId,
                        text,
                    )
                    // Candidates are cleared whatever the engine answers. On success the state is
                    // pulled from the engine; on rejection the bar is rebuilt with the
                    // select-failed reason.
                    inputDelegate.hasCandidates = false
                    if (accepted) {
                        inputDelegate.pullEngineState()
                    } else {
                        Logger.e(
                            "FunaudioInputDelegate",
                            "selectSingleCharCandidate: rejected by engine, resync candidate bar " +
                                "text='$text' sid=${inputDelegate.sessionId} " +
                                "preeditLen=${KeyboardEngine.getInput(inputDelegate.sessionId).length} " +
                                "cause=candidate_not_found",
                        )
                        inputDelegate.refreshCandidates("select-failed", true)
                    }
                }
            }

            2 -> {
                val reason = value as String?
                val view = service.bubbleView
                // Without a bubble view, only the dismissal is tracked, with its reason.
                if (view != null) {
                    view.dismiss(reason)
                } else {
                    FunAudioInputMethodService.trackGestureWithExtras(
                        "keyboard_bubble_menu_dismiss",
                        hashMapOf("reason" to reason)
                    )
                }
            }

            else -> {
                val text = value as String
                val s = service
                // The message shows only while the bubble is showing. With no bubble, or a hidden
                // one, nothing happens.
                s.bubbleView?.also { v ->
                    if (v.isShowing) {
                        ToastUtils.showMessage(s, text)
                    }
                }
            }
        }
    }
}
