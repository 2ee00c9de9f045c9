/*
 * Paints the slogan text with a horizontal gradient between two color resources, rebuilt on each
 * size change.
 */
package com.velriria.funaudio.cosyvoice.views

import com.velriria.funaudio.cosyvoice.R
import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

class HomeSloganTextView(
    context: Context,
    attrs: AttributeSet?
) : AppCompatTextView(context, attrs, 0) {

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A shader is built only when both dimensions are positive.
        if (w <= 0 || h <= 0) return
        val violet = ContextCompat.getColor(context, R.color.home_slogan_violet)
        val violetDeep = ContextCompat.getColor(context, R.color.home_slogan_violet_deep)
        // The first color stays solid to 77.8% of the width, blends into the deeper color by 90%,
        // and the deeper color holds to the right edge; at 300 px wide, the blend runs from about
        // 233 to 270 px.
        paint.shader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            intArrayOf(violet, violet, violetDeep, violetDeep),
            floatArrayOf(0f, 0.778f, 0.90f, 1f),
            Shader.TileMode.CLAMP
        )
    }
}
