/*
 * Makes text heavier by replacing the TextPaint's typeface each time the span measures or draws.
 * From API 28 the weight goes to DrawableUtils.createWeightedTypeface; below that, weight is not
 * read and the text is simply made bold.
 */
package app.selretra.view

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import com.velriria.funaudio.cosyvoice.ui.widgets.DrawableUtils

/**
 * 自定义的 MetricAffectingSpan
 *
 * 继承自 MetricAffectingSpan，使其成为一个影响 TextPaint 的 Span。
 * 绘制和测量时都会按 weight 调整字体粗细。
 */
final class FontWeightSpan(weight: Int) : MetricAffectingSpan() {
    val weight: Int

    init {
        this.weight = weight
    }

    fun applyFont(paint: TextPaint) {
        val tf = paint.getTypeface() ?: Typeface.DEFAULT

        val newTf = if (android.os.Build.VERSION.SDK_INT >= 28) {
            DrawableUtils.createWeightedTypeface(tf, weight)
        } else {
            val oldStyle = tf.getStyle()
            // ORing in BOLD keeps the existing style bits, so ITALIC (2) becomes BOLD_ITALIC (3).
            val newBold = oldStyle or Typeface.BOLD
            val tfForStyle = Typeface.create(tf, newBold)

            // If the created typeface still lacks BOLD, the font has no bold face, so fake bold is
            // switched on instead; nothing here ever switches it off again.
            val needFake = newBold and tfForStyle.getStyle() and Typeface.BOLD
            if (needFake == 0) {
                paint.setFakeBoldText(true)
            }
            tfForStyle
        }
        paint.setTypeface(newTf)
    }

    override fun updateDrawState(tp: TextPaint) {
        applyFont(tp)
    }

    override fun updateMeasureState(tp: TextPaint) {
        applyFont(tp)
    }
}
