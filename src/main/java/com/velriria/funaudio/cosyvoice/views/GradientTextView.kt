/*
 * Fills the text with a horizontal gradient that spans the view's width and is rebuilt whenever
 * the size changes.
 */
package com.velriria.funaudio.cosyvoice.views

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class GradientTextView(
    context: Context,
    attrs: AttributeSet?
) : AppCompatTextView(context, attrs, 0) {

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // With zero width no new shader is built; otherwise the first color blends into the second
        // by half the width, and the right half stays the second color.
        if (w <= 0) return
        paint.shader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            intArrayOf(0xFF725CFF.toInt(), 0xFF181C1F.toInt()),
            floatArrayOf(0f, 0.5f),
            Shader.TileMode.CLAMP
        )
    }
}
