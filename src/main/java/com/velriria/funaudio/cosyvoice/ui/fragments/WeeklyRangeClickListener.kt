/*
 * Handles the weekly range picker's buttons by mode. Modes 0 and 1 move the range seven days back
 * or forward through shiftRange. Mode 2 resets the range to the week containing today. Any other
 * mode confirms: only a range of exactly 7 days is accepted, and it is loaded into the host's
 * weeklySummaryView when a listener is set before the sheet is dismissed.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.Logger

class WeeklyRangeClickListener(
    val fragment: WeeklyRangePickerSheetFragment,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                fragment.shiftRange(-7)
            }
            1 -> {
                fragment.shiftRange(7)
            }
            2 -> {
                // 回到今天所在的一周
                fragment.rangeStart = DateKeyUtils.weekStart(fragment.today)
                // The end is six days after the week start, so the range covers seven dates with
                // both ends counted. Selection is refreshed before scrolling to the month of
                // rangeEnd, so a week that crosses months shows the later month.
                fragment.rangeEnd = DateKeyUtils.addDays(6, fragment.rangeStart)
                fragment.refreshSelection(false)
                fragment.scrollToMonth(DateKeyUtils.toMonthKey(fragment.rangeEnd), true)
            }
            else -> {
                // Any other span only logs a warning; the sheet stays open and no window is
                // loaded.
                if (fragment.getRangeDayCount() != 7) {
                    Logger.w("WeeklyRangePicker", "confirm blocked: span=" + fragment.getRangeDayCount())
                } else {
                    Logger.i("WeeklyRangePicker", "confirm window=" + fragment.rangeStart + "~" + fragment.rangeEnd)
                    val listener = fragment.onRangeSelected
                    if (listener != null) {
                        val start = fragment.rangeStart
                        val end = fragment.rangeEnd
                        // If weeklySummaryView is null, nothing loads, but the sheet is still
                        // dismissed.
                        listener.host.weeklySummaryView?.loadWindow(start, end)
                    }
                    // Allowing state loss avoids an IllegalStateException when the host's state
                    // has already been saved.
                    fragment.dismissAllowingStateLoss()
                }
            }
        }
    }
}
