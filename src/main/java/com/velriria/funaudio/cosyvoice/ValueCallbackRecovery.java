package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/**
 * The core's answer to a recording cancelled for recovery after the keyboard hid: while no newer
 * round started (the same generation, still PREPARING), a kept task waits for its recovery
 * (PROMPT, under its task id, as RecoveryCheck reads it); a failure ends the recovery.
 */
public final class ValueCallbackRecovery implements VoiceInputManager.RecordingRecoveryCallback {
    public final VoiceCoordinator owner;
    public final long generation;

    public ValueCallbackRecovery(VoiceCoordinator owner, long generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final void onPrepared(String taskId, int errorCode) {
        VoiceHideRecoveryState state = owner.sessionState;
        if (state.generation != generation || state.phase != VoiceHideRecovery.Phase.PREPARING) return;
        Logger.INSTANCE.i("VoiceCoordinator", "voice hide: from=preparing prepared taskId=" + taskId + " errorCode=" + errorCode);
        if (errorCode != 0 || taskId == null || taskId.isEmpty()) {
            state.reset();
            return;
        }
        state.lastHint = taskId;
        state.phase = VoiceHideRecovery.Phase.PROMPT;
    }
}
