package app.ui.lists

/**
 * 热词数据模型
 */
data class HotWordItem(
    val id: String,
    val word: String,
    val usageCount: Int,
    val isSystem: Boolean,
    val type: String
)
