package app.ui.lists

import android.content.Context
import com.velriria.funaudio.cosyvoice.R

/**
 * 转写记录数据模型
 * @param isLiked 是否喜欢
 * @param isRetrying 是否正在重新转写
 * @param itemStatus 记录状态
 */
data class DictationRecord(
    val content: String,        // 实际文字内容
    val time: String,
    val dbId: Long,
    val isMock: Boolean,
    val resultStatus: Int,
    val taskId: String,         // 任务ID
    var isLiked: Boolean,
    var isRetrying: Boolean = false,
    val itemStatus: Int,        // 记录状态
    val audioPath: String = "", // 录音文件路径
    val createdAtMs: Long = 0L  // 原始创建时间戳（毫秒）
) : HistoryEntry() {

    /**
     * 获取转写页面展示用的内容（全部走 string 资源）：
     * - resultStatus == -1 → 录音错误占位文案
     * - resultStatus == -2 → 转写中文案
     * - 内容为空 → 暂无内容
     * - 其它 → 返回真实文字
     */
    fun displayContent(context: Context): String = when {
        // Status checks run before the blank check, so a record in error or transcribing state
        // shows its status text even when content is blank; -1 wins over -2 by order.
        resultStatus == -1 -> context.getString(R.string.audio_recording_error_placeholder)
        resultStatus == -2 -> context.getString(R.string.transcribing)
        // isBlank also treats whitespace-only content as empty, not just the empty string.
        content.isBlank() -> context.getString(R.string.audio_recording_no_content)
        else -> content
    }
}
