/*
 * Clips a view to a rounded rectangle over its full bounds with radius radiusPx; both mode
 * branches make the same call, so mode does not change the outline.
 */
package com.velriria.funaudio.cosyvoice

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * 按固定半径裁切圆角的 OutlineProvider。
 *
 * mode 只区分调用方，两种模式裁切效果相同。
 */
class RoundOutlineProvider(
    private val radiusPx: Int,
    private val mode: Int
) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        when (mode) {
            0 -> outline.setRoundRect(0, 0, view.width, view.height, radiusPx.toFloat())
            else -> outline.setRoundRect(0, 0, view.width, view.height, radiusPx.toFloat())
        }
    }
}
