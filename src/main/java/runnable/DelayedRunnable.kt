package runnable

import android.view.View

/** Work posted to run after layout; kind 5 caps a view's height at [value] pixels once it is measured. */
class DelayedRunnable(private val target: Any, private val value: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            5 -> {
                val view = target as View
                val maxHeight = value as Int
                if (view.height > maxHeight) {
                    view.layoutParams = view.layoutParams.apply { height = maxHeight }
                }
            }
        }
    }
}
