package formatting

import android.widget.TextView

/** Text styling shared by the login pages and dialogs. */
object TimeFormatter {
    /** Sets the text size in the given TypedValue unit (1 = dp). */
    @JvmStatic
    fun styleText(view: TextView, unit: Int, size: Float) {
        view.setTextSize(unit, size)
    }

    /** Sets the line height in the given TypedValue unit. */
    @JvmStatic
    fun setLineHeight(view: TextView, unit: Int, size: Float) {
        view.setLineHeight(unit, size)
    }
}
