/*
 * Draws a key bubble surface. Its shape is a rounded rectangle whose top edge dips into a centred
 * notch. The shadow paint, then the fill paint, fill the outer path, and the stroke paint outlines
 * an inner path inset by the stroke width. Colours and the stroke width are read once from the
 * activity's resources; both paths and the stroke's squashed radial gradient are rebuilt in
 * onBoundsChange. Until bounds with positive size are set, the path is empty, so draw does nothing
 * and the outline is empty.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.core.content.ContextCompat

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.MainActivity

class KeyBubbleDrawable(scanFragment: MainActivity) : Drawable() {

    val density: Float
    val strokeWidth: Float
    val gradientStart: Int
    val gradientEnd: Int
    val fillPaint: Paint
    val shadowPaint: Paint
    val strokePaint: Paint
    val outlinePath = Path()
    val innerPath = Path()
    /**
     * The same 30dp radius is used by buildBubblePath and by the rounded-rect outline below API
     * 30.
     */
    val cornerRadius: Float

    init {
        density = scanFragment.resources.displayMetrics.density

        cornerRadius = density * 30f

        scanFragment.resources.apply {
            strokeWidth = getDimension(R.dimen.bubble_popup_surface_stroke_width)
        }

        scanFragment.resources.run {
            gradientStart = ContextCompat.getColor(scanFragment, R.color.key_bubble_surface_start)
            gradientEnd = ContextCompat.getColor(scanFragment, R.color.key_bubble_surface_end)
        }

        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        val paint = Paint(1)
        paint.style = Paint.Style.FILL
        paint.color = ContextCompat.getColor(scanFragment, R.color.key_bubble_surface_fill)
        fillPaint = paint

        val paint2 = Paint(1)
        paint2.style = Paint.Style.FILL
        paint2.color = ContextCompat.getColor(scanFragment, R.color.key_bubble_surface_shadow)
        shadowPaint = paint2

        val paint3 = Paint(1)
        paint3.style = Paint.Style.STROKE
        paint3.strokeWidth = strokeWidth
        // No colour is set here; the stroke takes its colours from the gradient shader set in
        // onBoundsChange.
        strokePaint = paint3
    }

    override fun draw(canvas: Canvas) {
        if (outlinePath.isEmpty) {
            return
        }
        // The drawing order matters: shadow and fill share the outer path, and the stroke is drawn
        // last on top.
        canvas.drawPath(outlinePath, shadowPaint)
        canvas.drawPath(outlinePath, fillPaint)
        canvas.drawPath(innerPath, strokePaint)
    }

    override fun getOutline(outline: Outline) {
        if (outlinePath.isEmpty) {
            outline.setEmpty()
        } else if (Build.VERSION.SDK_INT >= 30) {
            outline.setPath(outlinePath)
            outline.setAlpha(1f)
        } else {
            outline.setRoundRect(bounds, cornerRadius)
            outline.setAlpha(1f)
        }
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int {
        return -3
    }

    override fun onBoundsChange(rect: Rect) {
        val width = rect.width().toFloat()
        val height = rect.height().toFloat()
        val path = innerPath
        val path2 = outlinePath

        // Zero-size bounds reset both paths, so draw returns early and getOutline reports an empty
        // outline.
        if (width <= 0.0f || height <= 0.0f) {
            path2.reset()
            path.reset()
        } else {
            path2.set(buildBubblePath(width, height))
            path2.offset(rect.left.toFloat(), rect.top.toFloat())
            // A stroke is centred on its path, so the inner shape is one stroke width smaller and
            // offset by half a stroke. For example, with a 2px stroke, 100x64 bounds give a 98x62
            // path shifted by (1, 1).
            path.set(buildBubblePath(width - strokeWidth, height - strokeWidth))
            path.offset(rect.left + (strokeWidth / 2.0f), rect.top + (strokeWidth / 2.0f))

            val shader = RadialGradient(
                rect.centerX().toFloat(),
                rect.centerY().toFloat(),
                width * 0.55382437f,
                intArrayOf(gradientStart, gradientStart, gradientEnd),
                floatArrayOf(0.0f, 0.4456f, 1.0f),
                Shader.TileMode.CLAMP
            )
            val matrix = Matrix()
            // Scaling y by about 0.205 around the centre squashes the gradient circle into a wide
            // ellipse. For example, a 200px width gives about 110.8px across but only about 22.7px
            // up and down.
            matrix.setScale(1.0f, 0.2050128f, rect.centerX().toFloat(), rect.centerY().toFloat())
            shader.setLocalMatrix(matrix)
            strokePaint.shader = shader
        }
    }

    // Rounded rectangle whose top edge dips into a notch around the horizontal centre
    fun buildBubblePath(width: Float, height: Float): Path {
        // Horizontal offsets scale only with density, while vertical ones also scale by height /
        // 64dp, so a 64dp-tall bubble has scaleY = 1. The notch spans ±53.875dp around the centre
        // and dips 45dp × scaleY deep. The top line runs left to right only when the width is at
        // least about 167.75dp.
        val centerX = width / 2.0f
        val density = this.density
        val scaleY = height / (density * 64.0f)
        val radius = 30.0f * density
        val centerWidth = 53.875f * density
        val bump = 13.101f * density
        val cornerControl = 13.708f * density
        val bumpY = 45.0f * density * scaleY
        val bumpTopY = 24.41f * density * scaleY

        return Path().apply {
            // The path starts just after the top-left corner and runs clockwise: top edge, notch,
            // right side, bottom, left side.
            moveTo(radius, 0f)
            lineTo(centerX - centerWidth, 0f)
            cubicTo(centerX - 44.27f * density, 0f, centerX - 35.703f * density, 6.045f * density * scaleY, centerX - 32.485f * density, 15.096f * density * scaleY)
            lineTo(centerX - 29.174f * density, bumpTopY)
            cubicTo(centerX - 24.785f * density, 36.754f * density * scaleY, centerX - bump, bumpY, centerX, bumpY)
            cubicTo(bump + centerX, bumpY, 24.785f * density + centerX, 36.754f * density * scaleY, 29.174f * density + centerX, bumpTopY)
            lineTo(32.485f * density + centerX, 15.096f * density * scaleY)
            cubicTo(35.703f * density + centerX, 6.045f * density * scaleY, 44.27f * density + centerX, 0f, centerWidth + centerX, 0f)
            lineTo(width - radius, 0f)
            // Corner heights are scaled by scaleY, so when the height is not 64dp the corners
            // become elliptical.
            cubicTo(width - cornerControl, 0f, width, 13.208f * density * scaleY, width, radius * scaleY)
            // The bottom corners span from 34dp × scaleY down to the full height, which is 30dp
            // when scaleY is 1.
            lineTo(width, 34.0f * density * scaleY)
            cubicTo(width, 50.292f * density * scaleY, width - cornerControl, height, width - radius, height)
            lineTo(radius, height)
            cubicTo(cornerControl, height, 0f, 50.292f * density * scaleY, 0f, 34.0f * density * scaleY)
            lineTo(0f, radius * scaleY)
            cubicTo(0f, 13.208f * density * scaleY, cornerControl, 0f, radius, 0f)
            close()
        }
    }
}
