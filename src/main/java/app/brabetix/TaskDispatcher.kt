/*
 * Holds one screen's view binding. The constructor keeps the included layout binding in first and
 * the ScrollView in fourth, stores second, third and kind as passed, and does not keep root.
 */
package app.brabetix

import android.widget.LinearLayout
import android.widget.ScrollView
import titlebar.IncludedLayoutBinding

/**
 * Multi-purpose holder: [kind] selects which behaviour an instance provides,
 * and [first] to [fourth] hold the state that behaviour works on.
 * Build copy: only kind 16, the keyboard list page's binding (title bar, edit button, list and
 * scroll view); the full file is in src/pending.
 */
class TaskDispatcher(
    root: LinearLayout,
    second: Any?,
    third: Any?,
    scrollView: ScrollView,
    included: IncludedLayoutBinding,
    @JvmField val kind: Int
) {
    @JvmField
    var first: Any? = included

    @JvmField
    var second: Any? = second

    @JvmField
    var third: Any? = third

    @JvmField
    var fourth: Any? = scrollView
}
