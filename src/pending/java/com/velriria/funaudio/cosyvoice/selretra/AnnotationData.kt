package com.velriria.funaudio.cosyvoice.selretra

/**
 * AnnotationData
 *
 * 一条标记的文字与时间范围。
 */
data class AnnotationData(
    val id: String, // 唯一标识
    val text: String,
    val startTimeMs: Long,
    val endTimeMs: Long
)
