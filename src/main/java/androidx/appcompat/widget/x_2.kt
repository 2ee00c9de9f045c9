package androidx.appcompat.widget

import android.widget.LinearLayout

/**
 * The co-creation page's views (layout activity_co_creation): a submit button, b dictation row,
 * c record row, d audio section, e header, f description.
 */
class x_2(
    @JvmField val root: LinearLayout,
    @JvmField val a: Any,
    @JvmField val b: Any,
    @JvmField val c: Any,
    @JvmField val d: Any,
    @JvmField val e: Any,
    @JvmField val f: Any,
)
