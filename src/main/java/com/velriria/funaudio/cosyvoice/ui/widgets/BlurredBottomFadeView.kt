/*
 * Draws a bottom fade over whatever lies beneath the view, in two layers on every draw. When
 * cachedBitmap is set, the bitmap is stretched to the view's bounds inside an offscreen layer and
 * masked so that it is invisible at the top and fully visible at the bottom. A solid gradient in
 * fadeColor is then always painted over it. On API 31+ the whole view also carries the
 * RenderEffect that RenderEffects.blur() returns. scheduleInvalidate and setFadeColor are the two
 * ways to ask for a redraw.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import effects.RenderEffects

/**
 * 底部渐隐背景：
 * - 有缓存位图 → 绘制位图，并按自上而下的透明度渐变遮罩（API 31+ 整个视图带 RenderEffect 模糊）
 * - 始终叠加一层纯色渐变
 */
class BlurredBottomFadeView(context: Context, attrs: AttributeSet?) :
    View(context, attrs, 0) {
    /**
     * Only the RGB part of this colour is used; onDraw replaces its alpha.
     */
    private var fadeColor: Int = ContextCompat.getColor(context, android.R.color.white)

    /**
     * FILTER_BITMAP_FLAG gives bilinear filtering, which smooths the cached bitmap when it is
     * scaled to a view of a different size.
     */
    val blurPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // DST_IN keeps what is already in the layer, multiplied by the alpha of what is drawn. The
        // gradient rectangle therefore only fades the bitmap and adds no colour of its own.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    val fadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var cachedBitmap: Bitmap? = null
    var overlayView: View? = null

    /** 已有待执行的刷新任务时不再重复 post */
    var invalidatePending = false

    init {
        // setRenderEffect only exists from API 31, so older devices get the unblurred bitmap.
        if (Build.VERSION.SDK_INT >= 31) {
            setRenderEffect(RenderEffects.blur())
        }
    }

    /** 合并多次调用，只 post 一次刷新任务 */
    fun scheduleInvalidate() {
        // While a refresh is already posted, later calls return at once, so a burst of scroll or
        // layout calls costs a single post.
        if (invalidatePending) return
        invalidatePending = true
        post(DeferredAction(1, this))
    }

    /** Redraws the fade from the content beneath it (on its scroll and layout changes). */
    fun updateFade() = scheduleInvalidate()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The bitmap is recycled here, and the field is nulled so onDraw skips the bitmap layer
        // instead of drawing a recycled bitmap.
        cachedBitmap?.recycle()
        cachedBitmap = null
    }

    override fun onDraw(canvas: Canvas) {
        // 模糊位图层
        val bitmap = cachedBitmap
        if (bitmap != null) {
            // The layer keeps the DST_IN mask confined to the bitmap, so content drawn earlier on
            // the canvas is not erased by the mask.
            val count = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
            canvas.drawBitmap(bitmap, null, Rect(0, 0, width, height), blurPaint)
            // The gradient is rebuilt on every draw so that it always spans the current height:
            // alpha 0 at y=0 and full alpha at y=height.
            gradientPaint.shader = LinearGradient(
                0f,
                0f,
                0f,
                height.toFloat(),
                Color.TRANSPARENT,
                Color.WHITE,
                Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradientPaint)
            // The shader is detached so the paint does not hold the gradient between draws.
            gradientPaint.shader = null
            canvas.restoreToCount(count)
        }

        // 纯色渐变层
        val solidColor = fadeColor and 0x00FFFFFF
        // Example: for white, the gradient runs from 0x00FFFFFF (transparent) at the top to
        // 0xCCFFFFFF at the bottom, which is about 80% opaque.
        fadePaint.shader = LinearGradient(
            0f,
            0f,
            0f,
            height.toFloat(),
            solidColor,
            solidColor or 0xCC000000.toInt(),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fadePaint)
    }

    /** 设置纯色渐变层的颜色 */
    fun setFadeColor(color: Int) {
        // Setting the same colour again returns early and skips a redraw.
        if (fadeColor == color) return
        fadeColor = color
        invalidate()
    }
}
