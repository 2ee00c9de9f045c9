package com.velriria.funaudio.cosyvoice.selretra

/**
 * AnnotationData
 *
 * 一条标记的文字与时间范围。
 */
data class AnnotationData(
    val anchorMs: Long,
    val annotationId: String, // 唯一标识
    val text: String,
    val endTimeMs: Long
)
