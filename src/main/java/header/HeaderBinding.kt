package header

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R

/** A page header (layout layout_header): back arrow and title. */
class HeaderBinding(val root: View, val back: ImageView, val title: TextView) {
    companion object {
        @JvmStatic
        fun bind(view: View): HeaderBinding =
            HeaderBinding(view, view.findViewById(R.id.header_back), view.findViewById(R.id.header_title))
    }
}
