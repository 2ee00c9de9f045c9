package com.velriria.funaudio.cosyvoice.webcontainer

/**
 * JsBridge 异常
 */
class BridgeException : Exception {
    val code: Int

    /**
     * Overrides Throwable's nullable message so it is never null here.
     */
    override val message: String

    companion object {
        const val DEFAULT_CODE = 0

        /** A call whose args are missing or out of range. */
        @JvmStatic
        fun invalidParams(message: String) = BridgeException(1003, message)
    }

    constructor(code: Int, message: String) : super(message) {
        this.code = code
        this.message = message
    }
}
