/*
 * An insets listener that colors the navigation bar to match the activity's glow background. With
 * no bottom navigation inset, it applies color 0 with height 0. Otherwise it draws the drawable
 * into a bitmap about an eighth of its size and reads the center pixel of the row midway through
 * the nav-bar band. Empty bounds or a drawing failure leave the bar color unchanged.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdgeHelper
import app.selretra.view.AmbientGlowDrawable

class EdgeColorSampler(
    private val activity: NewRecordActivity,
    private val background: AmbientGlowDrawable,
) : (View, WindowInsetsCompat) -> Unit {

    override fun invoke(
        view: View,
        insets: WindowInsetsCompat
    ) {
        val navHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val window = activity.window
        if (navHeight <= 0) {
            EdgeToEdgeHelper.applyNavigationBarColor(window, 0, 0)
        } else {
            val bounds = Rect(background.bounds)
            val sampleWidth = bounds.width()
            val sampleHeight = bounds.height()
            val sampleColor = if (sampleWidth > 0 && sampleHeight > 0) {
                // For example, 1080×2400 bounds give a 135×300 bitmap; the coercion keeps very
                // small bounds at least 1 px.
                val scaleW = (sampleWidth / 8).coerceAtLeast(1)
                val scaleH = (sampleHeight / 8).coerceAtLeast(1)
                // The sample sits half the nav height above the bottom; for example, 2400 - 126/2
                // = 2337, clamped to a valid row.
                val edgeY = (sampleHeight - navHeight / 2f).coerceIn(
                    0f,
                    (sampleHeight - 1).toFloat(),
                )
                // This maps the row into the small bitmap: 2337 × 300 / 2400 = 292.125.
                val srcY = edgeY * scaleH / sampleHeight
                try {
                    val small = Bitmap.createBitmap(
                        scaleW,
                        scaleH,
                        Bitmap.Config.ARGB_8888
                    )
                    val smallCanvas = Canvas(small)
                    // Scaling and then translating by the negative bounds origin fits the whole
                    // drawable into the small bitmap.
                    smallCanvas.scale(
                        scaleW / sampleWidth.toFloat(),
                        scaleH / sampleHeight.toFloat()
                    )
                    smallCanvas.translate(-bounds.left.toFloat(), -bounds.top.toFloat())
                    background.draw(smallCanvas)
                    // Truncates and clamps the row again, so the pixel read cannot pass the last
                    // row; 292.125 becomes 292.
                    val sy = srcY.toInt().coerceIn(0, scaleH - 1)
                    val color = small.getPixel(scaleW / 2, sy)
                    // The bitmap is recycled as soon as the pixel has been read.
                    small.recycle()
                    color
                } catch (e2: Exception) {
                    // Any exception while drawing or reading is logged and produces null, so no
                    // color is applied.
                    Logger.e(
                        "EdgeToEdge",
                        "sampleColorAt failed cause=${e2.message}"
                    )
                    null
                }
            } else {
                null
            }
            if (sampleColor != null) {
                EdgeToEdgeHelper.applyNavigationBarColor(window, sampleColor, navHeight)
            }
        }
    }
}
