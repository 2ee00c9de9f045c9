package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.content.res.Configuration
import com.velriria.funaudio.cosyvoice.R

/**
 * Build copy: only the keyboard's base height (getMenuSize) is joined; the whole object, with the
 * fold state and the share helpers, is in src/pending (FoldableScreenUtils.kt and .2.kt).
 */
object FoldableScreenUtils {

    /**
     * 菜单尺寸（px）：横屏直接使用 dimen；竖屏按最短边缩放，
     * 不超过屏高的 45%，且不小于 260dp。
     */
    fun getMenuSize(context: Context): Int {
        val openSize = context.resources.getDimensionPixelSize(R.dimen.bubble_fan_menu_size)
        val cfg = context.resources.configuration
        val dm = context.resources.displayMetrics
        // Landscape returns the dimen as is, without the scale, the 45% cap or the 260dp floor.
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) return openSize
        val dm2 = context.resources.displayMetrics
        val swDp = minOf(dm2.widthPixels, dm2.heightPixels) / dm2.density
        // Scale is relative to a 360dp shortest side and clamped; a 411dp phone gives 411/360 ≈
        // 1.14.
        val scale = (swDp / 360f).coerceIn(0.85f, 1.3f)
        // The 260dp floor is applied last, so it wins over the 45% height cap on short screens.
        return minOf((openSize * scale).toInt(), (dm.heightPixels * 0.45f).toInt()).coerceAtLeast((260 * dm.density).toInt())
    }
}
