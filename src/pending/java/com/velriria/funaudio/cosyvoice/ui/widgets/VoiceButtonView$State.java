package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * 语音按钮状态
 */
public enum VoiceButtonView$State {
    /**
     * The order of constants is the ordinal order, so code that reads ordinal() depends on it.
     */
    IDLE,
    RECORDING,
    LOADING,
}
