package layouts

import android.view.View

/** An included row layout, held by its root view. */
class IncludedLayoutBinding(val root: View) {
    companion object {
        @JvmStatic
        fun bind(view: View): IncludedLayoutBinding = IncludedLayoutBinding(view)
    }
}
