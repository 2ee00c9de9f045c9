package com.velriria.funaudio.cosyvoice.globalvoice;

/**
 * Progress of a write transaction, from not sent through verified, unknown or failed.
 */
public enum GlobalVoiceWriteTransaction$State {
    NOT_SENT,
    SENT,
    VERIFIED,
    UNKNOWN,
    FAILED
}
