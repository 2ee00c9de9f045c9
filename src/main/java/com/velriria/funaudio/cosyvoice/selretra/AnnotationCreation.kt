package com.velriria.funaudio.cosyvoice.selretra

/**
 * AnnotationCreation
 *
 * 一条新创建的标记：[AnnotationData] + 预填文字。
 *
 * @property annotation 标记数据
 * @property prefillText 预填文字
 */
data class AnnotationCreation(
    val annotation: AnnotationData,  // 标记数据
    val prefillText: String          // 预填文字
)
