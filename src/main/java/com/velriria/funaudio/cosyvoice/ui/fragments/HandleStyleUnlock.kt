package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset
import kotlinx.coroutines.launch

/**
 * 风格解锁点击后的处理：
 *
 * - 查询剩余配额后清除 unlockInProgress
 * - style_quota_remaining 为空或 <= 0 → 无免费进入配额，直接 performEquityShare("style")
 * - 有配额 → styleEquityLoaded 只触发一次 → doUnlockStyle
 */
internal suspend fun HotWordsFragment.handleStyleUnlock(
    preset: SkillStylePreset,
) {
    // The pending flag is cleared in finally so a throwing quota lookup cannot leave style unlock
    // stuck as pending.
    val remaining = try {
        EquityEngine.getStyleQuotaRemaining()
    } finally {
        unlockInProgress = false
    }
    binding ?: return
    // A null quota is treated the same as zero, so a failed lookup routes to sharing instead of a
    // free unlock.
    if (remaining == null || remaining <= 0) {
        performEquityShare("style")
        return
    }
    // Only the first unlock with quota proceeds; later taps return silently while styleEquityLoaded
    // stays true.
    if (styleEquityLoaded) return
    styleEquityLoaded = true
    viewLifecycleOwner.lifecycleScope.launch { doUnlockStyle(preset, this@handleStyleUnlock) }
}
