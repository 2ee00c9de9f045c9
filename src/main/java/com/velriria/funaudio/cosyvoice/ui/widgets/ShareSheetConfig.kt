package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.View

/**
 * What the share panel shows and shares: the card view (shown [qrCardWidthDp] wide, its height
 * [cardAspectRatio] times its width), the view drawn into the shared image, the share's scene
 * ([context]) and the panel's callback.
 */
class ShareSheetConfig(
    val context: String,
    val shareCardView: View,
    val cardAspectRatio: Float,
    val shareCardImageProvider: () -> View,
    val qrCardWidthDp: Float,
    val callback: SharePanelCallback,
)
