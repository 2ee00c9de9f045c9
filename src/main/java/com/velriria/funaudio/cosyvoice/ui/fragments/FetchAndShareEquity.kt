/*
 * Fetches an invite code, then either reports failure or opens a share panel for it. The
 * in-progress flag is cleared in finally, so it resets even when the fetch throws. Because the
 * fetch suspends, the view may be gone by the time it returns, so the function checks binding
 * before using it. With a code, it builds a promotion URL for the scene's channel and language and
 * renders a share card with a language-specific banner and a QR bitmap. It hands that card to
 * SharePanelDialog, and any exception while doing so becomes an error toast.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.equity.EquityShareQr
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.widgets.ShareSheetConfig
import com.velriria.funaudio.cosyvoice.ui.widgets.SharePanelCallback
import com.velriria.funaudio.cosyvoice.ui.widgets.SharePanelDialog
import promotion.PromotionConfig
import app.selretra.view.EquityShareCardView

/**
 * 权益分享流程：
 * 1. `EquityEngine.getInviteCode()` 拉 invite_code，完成后清除 equityShareInProgress
 * 2. code 空 → 上报 fail，toast 分享失败
 * 3. code 有 → 上报 success，渲染 `EquityShareCardView` 并传给 `SharePanelDialog`
 */
internal suspend fun HotWordsFragment.fetchAndShareEquity(scene: String) {
    val code = try {
        EquityEngine.getInviteCode()
    } finally {
        // An exception from getInviteCode still propagates to the caller after this runs; the
        // catch further down does not cover it.
        equityShareInProgress = false
    }
    if (binding == null) return
    val ctx = requireContext()

    // A null code and an empty code are both treated as failure.
    if (code.isNullOrEmpty()) {
        trackHotwordUnlock(scene, "fail", -1)
        Logger.e("HotWordsFragment", "performEquityShare: invite code unavailable scene=$scene")
        ToastUtils.showResourceText(ctx, R.string.equity_share_failed, null, ToastUtils.Style.ERROR)
        return
    }

    trackHotwordUnlock(scene, "success", 0)
    Logger.i(
        "HotWordsFragment",
        "performEquityShare: invite code ready scene=$scene codeLen=${code.length}",
    )

    if (binding == null) return

    try {
        val channel = PromotionConfig.channelFromScene(scene)
        // Only "zh_CN" maps to "zh-CN". Every other saved language, including zh_TW and ja, gets
        // "en" for the URL, even though the banner below has zh and ja variants.
        val lang = if (LocaleManager.getSavedLanguage(ctx) == "zh_CN") "zh-CN" else "en"
        val shareUrl = PromotionConfig.promotionUrl(
            code = code,
            channel = channel,
            lang = lang,
        )
        val shareCard = EquityShareCardView(ctx).apply {
            val bannerRes = when (LocaleManager.getSavedLanguage(ctx)) {
                "zh_CN", "zh_TW" ->
                    R.drawable.hotwords_bottom_banner_zh
                "ja" -> R.drawable.hotwords_bottom_banner_ja
                else -> R.drawable.hotwords_bottom_banner_en
            }
            bind(
                bannerRes = bannerRes,
                slogan = getString(R.string.equity_share_panel_slogan),
                primaryLabel = getString(R.string.equity_share_panel_button),
                qrBitmap = EquityShareQr.createQrBitmap(shareUrl),
                deepLabel = getString(R.string.equity_share_panel_custom_label),
            )
        }

        SharePanelDialog(
            activity = requireActivity(),
            config = ShareSheetConfig(
                context = scene,
                shareCardView = shareCard,
                cardAspectRatio = 1.337884f,
                shareCardImageProvider = { shareCard },
                qrCardWidthDp = 293f,
                callback = SharePanelCallback(),
            ),
        ).show()
    } catch (e: Exception) {
        // This catch only covers building the URL, the card and the dialog. It logs the exception
        // class name, not its message.
        Logger.e(
            "HotWordsFragment",
            "showEquitySharePanel failed scene=$scene cause=${e::class.java.simpleName}",
        )
        ToastUtils.showResourceText(ctx, R.string.equity_share_failed, null, ToastUtils.Style.ERROR)
    }
}
