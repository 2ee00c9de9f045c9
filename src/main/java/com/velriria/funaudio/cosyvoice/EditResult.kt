package com.velriria.funaudio.cosyvoice

/**
 * 编辑结果数据类
 *
 * @property symbols 最终显示的符号列表
 * @property deduped 是否发生了去重
 */
data class EditResult(
    val symbols: List<*>,
    val deduped: Boolean
)
