/*
 * Runs a delayed update on the input method service and drops it when candidateOffset no longer
 * equals the value captured when it was posted: kind 0 resets the voice panel and shows a status
 * message, and any other kind clears keyboardVisible.
 */
package com.velriria.funaudio.cosyvoice;

public final class ServiceStateTask implements Runnable {
    public final int kind;
    public final FunAudioInputMethodService service;
    public final int sessionId;

    public ServiceStateTask(FunAudioInputMethodService service, int sessionId, int kind) {
        this.kind = kind;
        this.service = service;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        // Only acts if the service is still on the same session as when this task was posted.
        switch (kind) {
            case 0:
                // Kind 0 also needs a voice panel; without one the task does nothing.
                if (sessionId == service.candidateOffset && service.voicePanel != null) {
                    service.voicePanel.resetVoiceState();
                    service.voicePanel.showStatusResId(2131887597);
                    return;
                }
                return;
            default:
                if (sessionId == service.candidateOffset) {
                    service.keyboardVisible = false;
                    return;
                }
                return;
        }
    }
}
