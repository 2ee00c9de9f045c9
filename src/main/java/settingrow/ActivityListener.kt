/*
 * Wraps an inflated row's root; bind casts the given view to LinearLayout and throws
 * ClassCastException for any other view type.
 */
package settingrow

import android.view.View
import android.widget.LinearLayout

/** Binding of an included settings switch row (layout item_setting_switch_row). */
class ActivityListener(val root: LinearLayout) {
    companion object {
        @JvmStatic
        fun bind(view: View) = ActivityListener(view as LinearLayout)
    }
}
