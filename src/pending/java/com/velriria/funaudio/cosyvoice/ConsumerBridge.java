/*
 * Consumer that forwards a stored text and payload to one VoiceInputManager dispatch method chosen
 * by kind, passing the accepted object as the VoiceCallback.
 */
package com.velriria.funaudio.cosyvoice;

import java.io.Serializable;
import java.util.function.Consumer;

public final class ConsumerBridge implements Consumer {
    public final int kind;
    public final Serializable payload;
    public final String text;

    public ConsumerBridge(String str, Serializable serializable, int i) {
        this.kind = i;
        this.text = str;
        this.payload = serializable;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Kinds 0 to 4 read the payload as a String: QA partial, ASR partial, ASR done, ASR
        // translation and QA result. Any other kind expects a String[] for the intent result.
        switch (this.kind) {
            case 0:
                // A wrong payload or callback type throws ClassCastException here.
                VoiceInputManager.dispatchQaPartialResult(this.text, (String) this.payload, (VoiceCallback) obj);
                break;
            case 1:
                VoiceInputManager.dispatchAsrPartialResult(this.text, (String) this.payload, (VoiceCallback) obj);
                break;
            case 2:
                VoiceInputManager.dispatchAsrDoneResult(this.text, (String) this.payload, (VoiceCallback) obj);
                break;
            case 3:
                VoiceInputManager.dispatchAsrTranslationResult(this.text, (String) this.payload, (VoiceCallback) obj);
                break;
            case 4:
                VoiceInputManager.dispatchQaResult(this.text, (String) this.payload, (VoiceCallback) obj);
                break;
            default:
                VoiceInputManager.dispatchIntentResult(this.text, (String[]) this.payload, (VoiceCallback) obj);
                break;
        }
    }
}
