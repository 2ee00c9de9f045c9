package com.velriria.funaudio.cosyvoice.update

/**
 * 更新日志
 */
data class ReleaseNote(
    val title: String,
    val content: String,
    val items: List<String>
)
