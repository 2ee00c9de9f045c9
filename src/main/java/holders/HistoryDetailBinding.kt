package holders

import android.widget.LinearLayout

/** The key effect screen's views: three switch rows, the scroll view and the title bar. */
class HistoryDetailBinding(
    val root: LinearLayout,
    val bubbleRow: Any,
    val optionRow: Any,
    val swipeUpRow: Any,
    val scrollView: Any,
    val header: Any,
)
