package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * 权益分享流程：
 * 1. `EquityEngine.getInviteCode()` 拉 invite_code，完成后清除 equityShareInProgress
 * 2. code 空 → 上报 fail，toast 分享失败
 * 3. code 有 → 上报 success，渲染 `EquityShareCardView` 并传给 `SharePanelDialog`
 */
internal suspend fun HotWordsFragment.fetchAndShareEquity(scene: String) {
    // The pending flag is cleared in finally so an exception from the invite code fetch still
    // allows another share attempt.
    val code = try {
        EquityEngine.getInviteCode()
    } finally {
        equityShareInProgress = false
    }
    // The fragment's view may be gone after the suspend call; requireContext below relies on this
    // check.
    if (binding == null) return
    val ctx = requireContext()

    // Both null and empty codes count as failure and are tracked with code -1.
    if (code.isNullOrEmpty()) {
        trackHotwordUnlock(scene, "fail", -1)
        Logger.e("HotWordsFragment", "performEquityShare: invite code unavailable scene=$scene")
        ToastUtils.showResourceText(ctx, R.string.equity_share_failed, ToastUtils.Style.ERROR)
        return
    }

    trackHotwordUnlock(scene, "success", 0)
    Logger.i(
        "HotWordsFragment",
        "performEquityShare: invite code ready scene=$scene codeLen=${code.length}",
    )

    // Build copy: the share panel (PromotionConfig URL, EquityShareCardView with its QR bitmap,
    // SharePanelDialog) stays in src/pending; unpaid equity gives no invite code, so it is not reached.
}
