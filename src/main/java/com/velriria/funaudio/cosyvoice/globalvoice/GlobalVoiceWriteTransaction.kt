package com.velriria.funaudio.cosyvoice.globalvoice

/** One write of a result into the target field. */
class GlobalVoiceWriteTransaction {
    @JvmField
    var state = State.NOT_SENT

    /**
     * Progress of a write transaction, from not sent through verified, unknown or failed.
     */
    enum class State {
        NOT_SENT,
        SENT,
        VERIFIED,
        UNKNOWN,
        FAILED
    }
}
