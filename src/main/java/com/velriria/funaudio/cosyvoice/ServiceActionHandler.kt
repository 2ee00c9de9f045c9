package com.velriria.funaudio.cosyvoice

import callbacks.Completion
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Completion callback whose meaning is chosen by type: 0 adds a hotword, 1 selects a single-char
 * candidate, 2 dismisses the bubble menu, anything else shows a toast.
 *
 * Build copy: types 0 and 1, the expanded candidate grid's long press and single-character pick.
 * The whole file stays in src/pending/java until the bubble menu joins.
 */
class ServiceActionHandler(
    val service: FunAudioInputMethodService,
    val type: Int
) : Completion {
    override fun apply(arg: Any?): Any? = handle(arg)

    fun handle(value: Any?) {
        when (type) {
            0 -> {
                // Hard cast: a null or non-String value throws here.
                val word = value as String
                service.addHotwordFromLongPress(word)
            }

            1 -> {
                val text = value as String?
                val session = service.inputSession
                val inputDelegate = session.delegate
                // Null or empty text and inactive sessions are ignored without touching the
                // candidate bar.
                if (inputDelegate.isSessionActive && !text.isNullOrEmpty()) {
                    Logger.d("FunaudioInputDelegate", "selectSingleCharCandidate: text='$text'")
                    val accepted = KeyboardEngine.selectSingleCharCandidate(
                        inputDelegate.sessionId,
                        text,
                    )
                    // Cleared before either branch, so both the pulled state and the forced
                    // refresh rebuild candidates from scratch.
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
                        // On rejection the bar is force-shown to resync it with the engine's
                        // preedit.
                        inputDelegate.refreshCandidates("select-failed", true)
                    }
                }
            }

        }
    }
}
