/*
 * Reacts to a flagged voice panel event according to its kind; only kind 3 does anything, logging
 * a cancelled delete-key swipe and its direction.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * A voice panel event that carries a flag; the kind selects it. Kind 3: a delete-key swipe
 * released outside its capsule is reported as cancelled (true for the upward swipe).
 */
class ImeEventHandler(private val view: VoiceInputPanelView, private val kind: Int) : (Boolean) -> Unit {

    override fun invoke(up: Boolean) {
        // This is logged only while a voice input listener is attached.
        if (kind == 3 && view.voiceInputListener != null) {
            Logger.i("FunAudioIME", "gesture keyboard_delete_swipe_cancel " + if (up) "up" else "down")
        }
    }
}
