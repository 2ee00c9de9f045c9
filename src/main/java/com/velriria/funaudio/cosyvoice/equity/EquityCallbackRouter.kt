package com.velriria.funaudio.cosyvoice.equity

/**
 * Small callbacks chosen by kind. Kind 8: the hook a switch row runs with its view before it is
 * bound; the co-creation rows need no change there, so it leaves the view as it is.
 */
class EquityCallbackRouter(private val kind: Int) : functions.UnaryFunction {
    override fun invoke(value: Any?): Any? = when (kind) {
        else -> Unit
    }
}
