package app.datetime

import android.content.Context
import android.text.format.DateUtils

/** Dates shown in the search results. */
object DateFormats {
    /** Date and time, e.g. "Nov 14, 2023, 22:13", in the device's format. */
    fun format(context: Context, ms: Long): String =
        DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME)

    /** Relative to now, e.g. "5 minutes ago", "Yesterday". */
    fun formatRelativeTime(context: Context, ms: Long): String =
        DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
}
