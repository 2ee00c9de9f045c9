package itembinding

import android.view.View

/** An included permission row (layout item_global_voice_permission), held by its root view. */
class PermissionRowBinding(@JvmField val root: View) {
    companion object {
        @JvmStatic
        fun bind(view: View) = PermissionRowBinding(view)
    }
}
