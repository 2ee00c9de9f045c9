package bindings

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** Views of a marker row in the record detail's marker sheet (built in code). */
class RowBinding(
    @JvmField val root: View,
    val timeText: TextView,
    val locateButton: ImageView,
    val contentText: TextView,
)
