/*
 * Derives candidate-bar text size, line height and header height from dimension resources and the
 * stored text-size level. Each size scales only its text part by the matching entry of scales. The
 * padding part, which is the resource height minus the resource text size, stays fixed.
 */
package app.support

import com.velriria.funaudio.cosyvoice.R
import android.content.Context
import com.velriria.funaudio.cosyvoice.AppPreferences

/**
 * 输入法 IME 各 View 共享的尺寸计算。
 *
 * 提供按候选字大小等级 (0~6) 缩放的基础尺寸计算。
 */
object Dimens {
    /** 尺寸倍率列表（7 级） */
    @JvmField
    val scales = floatArrayOf(
        0.7895f,
        0.8947f,
        1.0f,
        1.0789f,
        1.1579f,
        1.2368f,
        1.3158f
    )

    /**
     * 获取当前字号等级缩放后的候选栏文字字号（px）。
     * 字号 = ay_candidate_text_size × scale。
     */
    @JvmStatic
    fun getScaledTextSize(context: Context): Float {
        val base = context.resources.getDimension(com.velriria.funaudio.cosyvoice.R.dimen.ay_candidate_text_size)
        val level = AppPreferences.getCandidateTextSizeLevel(context)
        // Levels outside 0..6 are clamped to the nearest end, so a stored 9 uses 1.3158.
        return base * scales[level.coerceIn(0, 6)]
    }

    /**
     * 候选栏行高，按字号等级缩放。
     */
    @JvmStatic
    fun getLineHeight(context: Context): Float {
        val res = context.resources
        // Only the text part scales. For example, a line height of 40 with a text size of 20 keeps
        // 20 of fixed padding at every level.
        val extra = res.getDimension(R.dimen.candidate_line_height)
            .minus(res.getDimension(R.dimen.candidate_line_text_size))
        return getScaledBaseSize(context) + extra
    }

    /** 按字号等级相对默认等级（索引 3）缩放的基础尺寸。 */
    @JvmStatic
    fun getScaledBaseSize(context: Context): Float {
        val base = context.resources.getDimension(R.dimen.candidate_line_text_size)
        val level = AppPreferences.getCandidateTextSizeLevel(context)
        // Dividing by scales[3] (1.0789) makes level 3 return the base unchanged. Level 0 gives
        // base × 0.7895/1.0789 ≈ 0.73 × base. By contrast, getScaledTextSize leaves its base
        // unchanged at level 2, where the scale is 1.0.
        return base * (scales[level.coerceIn(0, 6)] / scales[3.coerceIn(0, 6)])
    }

    /**
     * Header 总高度 = 尺寸差值 + 当前字号等级缩放后的候选字号。
     */
    @JvmStatic
    fun getHeaderHeight(context: Context): Float {
        val res = context.resources
        // The header's fixed part is measured against the same resource that getScaledTextSize
        // scales, so the header grows exactly with the candidate text.
        val extra = res.getDimension(R.dimen.candidate_header_height)
            .minus(res.getDimension(com.velriria.funaudio.cosyvoice.R.dimen.ay_candidate_text_size))
        return getScaledTextSize(context) + extra
    }
}
