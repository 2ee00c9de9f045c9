package com.velriria.funaudio.cosyvoice;

/** 语音面板状态 */
public enum VoiceSessionCoordinator$PanelStateUpdate {
    /**
     * Only these three panel states are defined.
     */
    IDLE,
    RECORDING,
    PROCESSING
}
