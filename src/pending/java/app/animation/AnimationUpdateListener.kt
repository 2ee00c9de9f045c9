/*
 * Dispatches a single ValueAnimator update to one of several kinds of target, chosen by kind. Each
 * branch casts target to the type it expects and applies animatedValue, then asks for a redraw
 * where the branch needs one. Kinds 0, 2 and 4 and the fallback expect a Float value, kind 3
 * expects an Int color, and kind 1 ignores the value.
 */
package app.animation

import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.ShimmerBar
import com.velriria.funaudio.cosyvoice.views.HomeScrollView
import d.HeightChangeListener
import f2.FadeTarget
import v2.AlphaHolderImpl
import z.ViewWrapper

/**
 * If target does not match the type that kind's branch casts to, the update throws
 * ClassCastException.
 */
class AnimationUpdateListener(val kind: Int, val target: Any?) : ValueAnimator.AnimatorUpdateListener {

    /**
     * This constructor always produces kind 1 with the listener as target.
     */
    constructor(listener: HeightChangeListener?, view: View?): this(1, listener)

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val alpha: AlphaHolderImpl
        when (kind) {
            0 -> {
                val offset = animation.animatedValue as Float
                val view = target as HomeScrollView
                view.overscrollOffset = offset

                // Schedules the redraw for the next animation frame instead of drawing
                // immediately.
                view.postInvalidateOnAnimation()
            }
            1 -> {
                val heightChangeListener = target as HeightChangeListener
                // The view's parent is invalidated on every tick.
                val viewWrapper = heightChangeListener.owner as ViewWrapper
                val recyclerView =
                    viewWrapper.view?.parent as View
                recyclerView.invalidate()
            }
            2 -> {
                val changeVisible = target as FadeTarget
                val alpha = animation.animatedValue as Float
                // Maps the 0..1 fraction to a drawable alpha of 0..255; for example, 0.5 gives
                // 127.
                changeVisible.drawable.setAlpha((alpha * 255).toInt())
                changeVisible.fraction = alpha
            }
            3 -> {
                val color = animation.animatedValue as Int
                // A new ColorDrawable is built and set as the foreground on every frame.
                val drawable = ColorDrawable(color)
                (target as View).foreground = drawable
            }
            4 -> {
                alpha = target as AlphaHolderImpl
                alpha.view.alpha = animation.animatedValue as Float
            }
            else -> {
                // Any kind outside 0 to 4, including negative values, reaches this branch.
                val shimmerBar = target as ShimmerBar
                shimmerBar.progress = animation.animatedValue as Float
                // The shader is refreshed after progress changes, and then invalidate requests a
                // redraw.
                shimmerBar.updateShader()
                shimmerBar.invalidate()
            }
        }
    }
}
