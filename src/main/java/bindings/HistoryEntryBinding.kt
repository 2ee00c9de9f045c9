package bindings

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Views of one record row in the history list (cosy_item_history). */
class HistoryEntryBinding(
    val root: LinearLayout,
    val leadingFrame: FrameLayout,
    val menuButton: ImageView,
    val retryButton: TextView,
    val spinnerIcon: ImageView,
    val rowContainer: FrameLayout,
    val processingGroup: LinearLayout,
    val progressBar: ProgressBar,
    val pulseIcon: View,
    val topDivider: View,
    val dividerGroup: LinearLayout,
    val bottomDivider: View,
    val contentGroup: LinearLayout,
    val titleText: TextView,
    val timeText: TextView,
    val contentText: TextView,
    val errorText: TextView,
)
