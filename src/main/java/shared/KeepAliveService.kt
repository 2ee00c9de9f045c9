package shared

import android.widget.LinearLayout

/** The lab screen's views under the binding name its activity uses: theme row, minimal-input row, scroll view, title bar. */
class KeepAliveService(
    val root: LinearLayout,
    val second: Any,
    val third: Any,
    val fourth: Any,
    val fifth: Any,
    val kind: Int,
)
