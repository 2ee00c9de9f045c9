package com.velriria.funaudio.cosyvoice;

/** Holds the panel states a voice session drives. */
public final class VoiceSessionCoordinator {
    private VoiceSessionCoordinator() {}

    /** 语音面板状态 */
    public enum PanelStateUpdate {
        /**
         * Only these three panel states are defined.
         */
        IDLE,
        RECORDING,
        PROCESSING
    }
}
