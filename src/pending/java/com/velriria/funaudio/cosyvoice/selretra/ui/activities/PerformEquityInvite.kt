/*
 * Fetches an invite code, clears the activity's action-in-flight flag whatever happens, and stops
 * if the activity has gone away. A null or empty code is tracked as a failure with code -1 and
 * reported with a generic error toast. Otherwise the code becomes a share link tagged with the
 * scene and a language. That link becomes a QR bitmap on a share card, and the card is shown in a
 * share sheet. Any exception while building the link, card or sheet is logged and turned into the
 * same generic error toast. An exception from fetching the code is not caught here.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.equity.EquityShareQr
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.widgets.SharePanelCallback
import com.velriria.funaudio.cosyvoice.ui.widgets.ShareSheetConfig
import com.velriria.funaudio.cosyvoice.ui.widgets.ShareSheetDialog
import share.EquityShareLink
import app.selretra.view.EquityShareCardView

/**
 * 获取邀请码，生成分享卡片并弹出 [ShareSheetDialog]（供 [SelreTraDetailActivity] 内 Kotlin 函数调用）。
 */
internal suspend fun performEquityInvite(activity: SelreTraDetailActivity, scene: String) {
    // 分享二维码：邀请码 -> 带场景/语言的链接 -> 二维码位图
    val inviteCode = try {
        EquityEngine.getInviteCode()
    } finally {
        activity.actionInFlight = false
    }
    if (activity.isFinishing || activity.isDestroyed) return
    if (inviteCode.isNullOrEmpty()) {
        activity.trackUnlockResult("fail", "invite", -1)
        Logger.e(TAG, "performEquityInvite: invite code unavailable recordId=${activity.recordId}")
        ToastUtils.showResourceText(
            activity,
            R.string.equity_error_generic,
            style = ToastUtils.Style.ERROR
        )
        return
    }
    activity.trackUnlockResult("success", "invite", 0)
    Logger.d(TAG, "performEquityInvite: invite code ready codeLen=${inviteCode.length} scene=$scene")
    try {
        // Only a saved zh_CN language gives the zh-CN tag; every other value, zh_TW included,
        // gives en.
        val langTag = if (LocaleManager.getSavedLanguage(activity) == "zh_CN") "zh-CN" else "en"
        val shortUrl = EquityShareLink.buildShareLink(
            inviteCode = inviteCode,
            sceneKey = EquityShareLink.sceneKey(scene),
            lang = langTag
        )
        val shareCard = EquityShareCardView(activity)
        // The icon choice differs from the link tag: zh_TW gets the Chinese brand icon while its
        // link language is en.
        val iconRes = when (LocaleManager.getSavedLanguage(activity)) {
            "zh_CN", "zh_TW" -> R.drawable.ic_selretra_brand_cn
            "ja" -> R.drawable.ic_selretra_brand_jp
            else -> R.drawable.ic_selretra_brand_en
        }
        shareCard.bind(
            iconRes = iconRes,
            title = activity.getString(R.string.equity_share_sheet_title),
            subtitle = activity.getString(R.string.equity_share_slogan),
            qrBitmap = EquityShareQr.createQrBitmap(shortUrl),
            qrCaption = activity.getString(R.string.equity_share_scan_hint)
        )
        ShareSheetDialog(
            context = activity,
            config = ShareSheetConfig(
                scene = scene,
                cardView = shareCard,
                cardAspectRatio = 1.337884f,
                callback = DetailMoreAction(shareCard, 3),
                width = 293f,
                panelCallback = SharePanelCallback()
            )
        ).show()
    } catch (e: Exception) {
        // Only the scene and the exception's class name are logged.
        Logger.e(TAG, "showEquitySharePanel failed scene=$scene cause=${e.javaClass.simpleName}")
        ToastUtils.showResourceText(
            activity,
            R.string.equity_error_generic,
            style = ToastUtils.Style.ERROR
        )
    }
}
