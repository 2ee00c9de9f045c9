/*
 * On each frame, copies the animated Float (always a Float, since ShimmerAnimator uses ofFloat)
 * into progress and invalidates the view so onDraw repaints.
 */
package app.selretra.view

import android.animation.ValueAnimator
import android.view.View

class ShimmerUpdateListener(val shimmer: ShimmerAnimator, val view: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val shimmerAnimator = shimmer
        val value = animation.animatedValue
        shimmerAnimator.progress = value as Float
        view.invalidate()
    }
}
