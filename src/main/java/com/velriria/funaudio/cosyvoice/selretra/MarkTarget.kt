package com.velriria.funaudio.cosyvoice.selretra

/**
 * MarkTarget
 *
 * 锚点的"目标范围"。
 *
 * @property startRef 标记起点参考
 * @property endRef 标记终点参考
 * @property anchorMs 锚点位置(ms)
 * @property reason 标记原因
 * @property sentenceIndex 关联句子索引
 */
data class MarkTarget(
    val startRef: Long,      // 标记起点参考
    val endRef: Long,        // 标记终点参考
    val anchorMs: Long,      // 锚点位置(ms)
    val reason: String,      // 标记原因
    val sentenceIndex: Int   // 关联句子索引
)
