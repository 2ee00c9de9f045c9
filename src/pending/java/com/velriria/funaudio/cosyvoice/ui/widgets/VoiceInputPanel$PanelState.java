package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * 面板状态
 */
public enum VoiceInputPanel$PanelState {
    /**
     * Constants prefixed LONG_PRESS_ belong to the press-and-hold gesture; the others to
     * tap-driven recording.
     */
    IDLE,
    RECORDING,
    PROCESSING,
    COMPLETED,
    UNDO,
    LONG_PRESS_RECORDING,
    LONG_PRESS_CANCEL,
    LONG_PRESS_TRANSLATION,
    LONG_PRESS_LOCK,
}
