/*
 * Delivers a stored state to a VoiceCallback: kind 0 treats it as a SpeechState and dispatches a
 * status change, and any other kind treats it as a String and dispatches a cancel.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.function.Consumer;

public final class VoiceStateConsumer implements Consumer {
    public final Object state;
    public final int kind;

    public VoiceStateConsumer(int kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final void accept(Object callback) {
        switch (kind) {
            case 0:
                VoiceInputManager.dispatchStatusChanged((SpeechState) state, (VoiceCallback) callback);
                return;
            default:
                // A state of the wrong type for the kind fails with a ClassCastException.
                VoiceInputManager.dispatchCancel((String) state, (VoiceCallback) callback);
                return;
        }
    }
}
