/*
 * Holds only the enum. Each Slot's ordinal gives its participant's place in the run order.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * The fixed logout participants: one slot each, run in declaration order.
 */
public final class FixedLogoutParticipants {

    /**
     * Three named slots, in declaration order.
     */
    public enum Slot {
        CLIPBOARD,
        DICTATION_STYLE,
        REGIONAL_SDK
    }
}
