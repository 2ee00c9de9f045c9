package com.velriria.funaudio.cosyvoice;

/** Recovery of a voice round when the keyboard hides while it records. */
public final class VoiceHideRecovery {
    private VoiceHideRecovery() {
    }

    /** 残留录音恢复的阶段 */
    public enum Phase {
        IDLE,
        RECORDING,
        GRACE,
        PREPARING,
        PENDING,
        PROMPT,
        /**
         * Set from PROMPT by RecoveryCheck kind 0. Kind 1 accepts a result only in this phase.
         */
        RETRYING
    }

    /** 语音恢复动作 */
    enum ShowAction {
        /**
         * NONE means no recovery action is taken.
         */
        NONE,
        RESUME,
        PREPARE,
        CANCEL
    }
}
