package bindings

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Views of a date header row in the history list (cosy_item_history_date_header). */
class DateHeaderBinding(
    val root: LinearLayout,
    val spacingView: View,
    val toggleGroup: LinearLayout,
    val arrowIcon: ImageView,
    val titleText: TextView,
)
