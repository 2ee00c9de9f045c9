package com.velriria.funaudio.cosyvoice

data class SanitizeResult(
    val symbols: List<ArkEngineInitParams>,
    val dropped: Int
)
