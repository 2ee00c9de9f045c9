/*
 * Forwards a voice result to one VoiceCallback, picked by kind: 0 sends an LLM partial result, 1
 * an error and any other kind a final result, each carrying the stored title, code and detail.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.function.Consumer;

public final class VoiceResultConsumer implements Consumer {
    public final int code;
    public final String title;
    public final String detail;
    public final int kind;

    public VoiceResultConsumer(int code, int kind, String title, String detail) {
        this.kind = kind;
        this.title = title;
        this.detail = detail;
        this.code = code;
    }

    @Override
    public final void accept(Object callback) {
        VoiceCallback voiceCallback = (VoiceCallback) callback;
        switch (kind) {
            case 0:
                VoiceInputManager.dispatchLlmPartialResult(title, code, detail, voiceCallback);
                return;
            case 1:
                VoiceInputManager.dispatchVoiceError(title, code, detail, voiceCallback);
                return;
            default:
                VoiceInputManager.dispatchFinalResult(title, code, detail, voiceCallback);
                return;
        }
    }

    /**
     * This constructor fixes kind 1, so consumers built with it always dispatch voice errors.
     */
    public VoiceResultConsumer(String title, int code, String detail) {
        this.kind = 1;
        this.title = title;
        this.code = code;
        this.detail = detail;
    }
}
