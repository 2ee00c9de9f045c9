package com.velriria.funaudio.cosyvoice;

/**
 * Three named slots, in declaration order.
 */
public enum FixedLogoutParticipants$Slot {
    CLIPBOARD,
    DICTATION_STYLE,
    REGIONAL_SDK
}
