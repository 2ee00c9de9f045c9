package com.velriria.funaudio.cosyvoice;

/** 语音恢复动作 */
enum VoiceHideRecovery$ShowAction {
    /**
     * NONE means no recovery action is taken.
     */
    NONE,
    RESUME,
    PREPARE,
    CANCEL
}
