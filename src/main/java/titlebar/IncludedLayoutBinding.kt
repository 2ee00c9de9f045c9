package titlebar

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R

/** Binding of the included title bar (layout layout_title_bar): back button and title. */
class IncludedLayoutBinding(val root: View, val backButton: ImageView, val titleView: TextView) {
    companion object {
        @JvmStatic
        fun bind(view: View) = IncludedLayoutBinding(
            view, view.findViewById(R.id.back_button), view.findViewById(R.id.title_text)
        )
    }
}
