/*
 * Reordering these constants changes which state each native status value maps to.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * The native core's recording state, in the core's order: VoiceInputManager.onNativeStatusChanged
 * maps its values 0 to 3 to these by ordinal.
 */
public enum SpeechState {
    IDLE,
    RECORDING,
    STREAMING,
    STOP
}
