/*
 * Builds the whole card in code, with no layout file: a white, rounded vertical column of banner,
 * slogan, QR image, caption and a pill-shaped label, all sized in dp. init creates the views
 * empty, and bind fills all five at once. Call bind before the card is shown or drawn into a
 * bitmap, or the texts and images stay blank.
 */
package app.selretra.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The equity share card: the banner, the slogan, the QR code of the invite link with its caption
 * and the primary label; shown in the share panel and drawn into the shared image.
 */
class EquityShareCardView(context: Context) : LinearLayout(context) {
    val bannerView = ImageView(context)
    val sloganView = TextView(context)
    val qrView = ImageView(context)
    val deepLabelView = TextView(context)
    val primaryLabelView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Each card gets its own drawable, so changing one card's background leaves the others
        // alone.
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = dp(16).toFloat()
        }
        setPadding(dp(16), dp(16), dp(16), dp(16))
        bannerView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The banner spans the full width at a fixed 72 dp and is centre-cropped to fill it.
        addView(bannerView, LayoutParams(LayoutParams.MATCH_PARENT, dp(72)))
        sloganView.textSize = 16f
        sloganView.setTextColor(Color.BLACK)
        sloganView.gravity = Gravity.CENTER
        addView(sloganView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        // The QR image is a fixed 160 dp square whatever the bitmap's own size.
        addView(qrView, LayoutParams(dp(160), dp(160)).apply { topMargin = dp(12) })
        deepLabelView.textSize = 12f
        deepLabelView.setTextColor(Color.GRAY)
        addView(deepLabelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        primaryLabelView.textSize = 14f
        // White text, readable on the blue pill background set below.
        primaryLabelView.setTextColor(Color.WHITE)
        primaryLabelView.gravity = Gravity.CENTER
        primaryLabelView.background = GradientDrawable().apply {
            setColor(Color.parseColor("#FF2F6BFF"))
            cornerRadius = dp(20).toFloat()
        }
        primaryLabelView.setPadding(dp(24), dp(8), dp(24), dp(8))
        addView(primaryLabelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 9 dp is 13.5 + 0.5 = 14 px, not 13.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The argument order differs from the view order: primaryLabel comes before qrBitmap, and
     * deepLabel, the caption under the QR image, comes last.
     */
    fun bind(bannerRes: Int, slogan: String, primaryLabel: String, qrBitmap: Bitmap, deepLabel: String) {
        bannerView.setImageResource(bannerRes)
        sloganView.text = slogan
        primaryLabelView.text = primaryLabel
        qrView.setImageBitmap(qrBitmap)
        deepLabelView.text = deepLabel
    }
}
