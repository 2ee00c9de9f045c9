/*
 * Success variant of VoiceStateController, carrying one symbol string.
 */
package com.velriria.funaudio.cosyvoice

data class OkSymbolResult(val symbol: String) : VoiceStateController() {
    override fun toString(): String = "Ok(symbol=$symbol)"
}
