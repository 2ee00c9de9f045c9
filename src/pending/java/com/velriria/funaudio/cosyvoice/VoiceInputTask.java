/*
 * Runnable that calls one static VoiceInputManager step on the stored manager, picked by kind.
 */
package com.velriria.funaudio.cosyvoice;

public final class VoiceInputTask implements Runnable {
    public final int kind;
    public final VoiceInputManager manager;

    public VoiceInputTask(VoiceInputManager voiceInputManager, int i) {
        this.kind = i;
        this.manager = voiceInputManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 handles an empty subscriber, 1 stops offline listening, 2 retries native
        // recording and 3 stops listening; any other kind prepares the manager if it is idle.
        switch (this.kind) {
            case 0:
                VoiceInputManager.dispatchHandleEmptySubscriber(this.manager);
                break;
            case 1:
                VoiceInputManager.dispatchStopListeningOffline(this.manager);
                break;
            case 2:
                VoiceInputManager.retryRecordingNative(this.manager);
                break;
            case 3:
                VoiceInputManager.dispatchStopListening(this.manager);
                break;
            default:
                VoiceInputManager.prepareIfIdle(this.manager);
                break;
        }
    }
}
