package views

import android.view.View
import androidx.viewbinding.ViewBindings

/** Looks up a generated binding's child view. */
object ViewBinder {
    @JvmStatic
    fun findChildViewById(root: View, id: Int): View? = ViewBindings.findChildViewById(root, id)
}
