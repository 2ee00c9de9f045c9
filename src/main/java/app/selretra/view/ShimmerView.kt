/*
 * Draws three stacked placeholder bars through a moving LinearGradient whose position comes from
 * ShimmerAnimator.progress. Attaching to a window starts the animator only when running is true,
 * and detaching always stops it. Each progress update invalidates the view, so onDraw places the
 * gradient again.
 */
package app.selretra.view

import com.velriria.funaudio.cosyvoice.R
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.View
import androidx.core.content.ContextCompat

/** 骨架屏动画宽度相对于内容宽度的缩放因子。 */
private const val SHIMMER_WIDTH_FACTOR = 2f

/** 扫动位置倍增因子。 */
private const val SHIMMER_POSITION_MULTIPLIER = 3f

/** 渐变锚点：起始、中点、结束。 */
private val SHIMMER_GRADIENT_STOPS = floatArrayOf(0f, 0.5f, 1f)

/**
 * 摘要生成中的骨架屏占位视图。
 *
 * 3 条宽度不同的骨架条，叠加从左到右扫过的 Shimmer 光效。
 * 动画由 [ValueAnimator] 驱动。
 */
class ShimmerView(context: Context) : View(context) {

    val barHeight = resources.getDimensionPixelSize(R.dimen.memo_skeleton_bar_height)
    val barGap = resources.getDimensionPixelSize(R.dimen.memo_skeleton_bar_gap)
    val leftInset = resources.getDimensionPixelSize(R.dimen.memo_skeleton_first_inset)
    val rightInset = resources.getDimensionPixelSize(R.dimen.memo_skeleton_last_inset)

    val colorStart = ContextCompat.getColor(context, R.color.main_navigation_bar)
    val colorEnd = ContextCompat.getColor(context, R.color.memo_skeleton_highlight)

    var running = false
    val shimmer = ShimmerAnimator()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running) {
            shimmer.start(this)
        }
    }

    // Cancelling keeps the endlessly repeating animator from invalidating a detached view.
    // Resetting progress puts the gradient back at its starting position.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val animator: ValueAnimator? = shimmer.animator
        animator?.cancel()
        shimmer.animator = null
        shimmer.progress = 0f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height ignores the parent's spec and always fits three bars and two gaps: bars of 12
        // with gaps of 8 give 52.
        val height = barHeight * 3 + barGap * 2
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = width.toFloat()
        val paint = shimmer.paint
        paint.setAntiAlias(true)
        if (contentWidth <= 0f) {
            paint.setShader(null)
        } else {
            val gradientWidth = contentWidth * SHIMMER_WIDTH_FACTOR
            // The gradient is twice the view width and slides from -gradientWidth to twice
            // gradientWidth. For width 100, it spans -200..0 at progress 0 and 400..600 at
            // progress 1. Its bright middle therefore crosses the view only between progress 1/6
            // and 1/3, about 400 ms of each 2400 ms cycle.
            val offset = shimmer.progress * gradientWidth * SHIMMER_POSITION_MULTIPLIER + -gradientWidth
            val shader = LinearGradient(
                0f, 0f, gradientWidth, 0f,
                intArrayOf(colorStart, colorEnd, colorStart),
                SHIMMER_GRADIENT_STOPS,
                Shader.TileMode.CLAMP
            )
            val matrix = shimmer.matrix
            matrix.reset()
            matrix.setTranslate(offset, 0f)
            shader.setLocalMatrix(matrix)
            paint.setShader(shader)
        }

        // 3 条宽度不同的骨架条
        val fullWidth = width.toFloat()
        var top = 0f
        repeat(3) { index ->
            val left = if (index == 0) leftInset.toFloat() else 0f
            val right = if (index == 2) fullWidth - rightInset else fullWidth
            canvas.drawRect(left, top, right, top + barHeight, paint)
            top += barHeight + barGap
        }
    }
}
