package layouts

import android.view.View
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R

/** An included row layout, held by its root view; a title bar's back button and title are looked up in it. */
class IncludedLayoutBinding(val root: View) {
    val backButton: View get() = root.findViewById(R.id.back_button)
    val title: TextView get() = root.findViewById(R.id.title_text)
    companion object {
        @JvmStatic
        fun bind(view: View): IncludedLayoutBinding = IncludedLayoutBinding(view)
    }
}
