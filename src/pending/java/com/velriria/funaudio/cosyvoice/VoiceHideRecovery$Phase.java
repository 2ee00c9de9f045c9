package com.velriria.funaudio.cosyvoice;

/** 残留录音恢复的阶段 */
enum VoiceHideRecovery$Phase {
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
