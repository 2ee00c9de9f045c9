/*
 * Holds the shimmer's timing and drawing state. start replaces any running animator with a new one
 * that loops from 0 to 1 forever. ShimmerUpdateListener copies each value into progress, and
 * ShimmerView.onDraw reads it together with the shared paint and matrix.
 */
package app.selretra.view

import android.animation.ValueAnimator
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator

class ShimmerAnimator() {
    val paint: Paint
    val matrix: Matrix
    var animator: ValueAnimator? = null
    var progress: Float = 0f
        set

    init {
        this.paint = Paint()
        this.matrix = Matrix()
    }

    fun start(view: View) {
        var animator = this.animator
        if (animator != null) {
            animator.cancel()
        }
        this.animator = null
        this.progress = 0f

        var newAnimator = ValueAnimator.ofFloat(0f, 1f)
        newAnimator.duration = 2400
        // A repeat count of -1 is ValueAnimator.INFINITE, so the loop runs until it is cancelled.
        newAnimator.repeatCount = -1
        newAnimator.interpolator = LinearInterpolator()
        newAnimator.addUpdateListener(ShimmerUpdateListener(this, view))
        newAnimator.start()
        this.animator = newAnimator
    }
}
