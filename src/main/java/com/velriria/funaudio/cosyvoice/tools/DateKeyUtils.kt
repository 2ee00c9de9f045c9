/*
 * Every key is read through parseCalendar, which parses strictly in GMT+8, and written back in the
 * same zone, so a key keeps its day whatever the device zone. Keys that fail to parse give null,
 * -1, 0 or the key itself, as each function states. Several functions are plain aliases of one
 * another.
 */
package com.velriria.funaudio.cosyvoice.tools

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Day keys ("yyyy-MM-dd") as the review store writes them: days run in the GMT+8 zone. */
object DateKeyUtils {
    @JvmField
    val gmt8Zone: TimeZone = TimeZone.getTimeZone("GMT+08:00")

    /**
     * Each call gets a new formatter, and none is shared, since SimpleDateFormat instances are not
     * thread-safe. Non-lenient parsing rejects a day such as 2023-02-30 instead of rolling it into
     * March.
     */
    private fun keyFormat(pattern: String = "yyyy-MM-dd"): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = gmt8Zone; isLenient = false }

    /** Today's key. */
    @JvmStatic
    fun todayKey(): String = keyFormat().format(System.currentTimeMillis())

    /** The key (a day key unless [pattern] says otherwise) as a calendar at its start, or null when it does not parse. */
    @JvmStatic
    @JvmOverloads
    fun parseCalendar(key: String, pattern: String = "yyyy-MM-dd"): Calendar? = try {
        // trim drops spaces around the key, and fields need not be zero-padded. So " 2024-3-5 "
        // parses, and normalizeDayKey writes it back as "2024-03-05".
        Calendar.getInstance(gmt8Zone).apply { time = keyFormat(pattern).parse(key.trim())!! }
    } catch (e: ParseException) {
        null
    }

    /** The key in canonical form (zero-padded), or null when it is not a date. */
    @JvmStatic
    fun normalizeDayKey(key: String): String? = parseCalendar(key)?.let { formatCalendar(it, "yyyy-MM-dd") }

    @JvmStatic
    fun normalizeDateKey(key: String): String? = normalizeDayKey(key)

    @JvmStatic
    fun normalize(key: String): String? = normalizeDayKey(key)

    /** The key [days] days away from [key]; an unparseable key is returned as it is. */
    @JvmStatic
    fun addDays(days: Int, key: String): String {
        val cal = parseCalendar(key) ?: return key
        // The calendar carries days over into months and years, and negative days go back. For
        // example, 1 day after "2024-02-29" is "2024-03-01".
        cal.add(Calendar.DAY_OF_MONTH, days)
        return formatCalendar(cal, "yyyy-MM-dd")
    }

    @JvmStatic
    fun shiftDays(days: Int, key: String): String = addDays(days, key)

    /** The month ("yyyy-MM") of a day key. */
    @JvmStatic
    fun toMonthKey(key: String): String = key.take(7)

    /** The key of day [day] of [monthKey] ("yyyy-MM"). */
    @JvmStatic
    fun formatMonthNumber(day: Int, monthKey: String): String = "%s-%02d".format(Locale.US, monthKey, day)

    /**
     * Day 1 of the month is built and asked for its last day: "2024-02" gives 29, and a month that
     * does not parse gives 0.
     */
    @JvmStatic
    fun daysInMonth(monthKey: String): Int =
        parseCalendar(formatMonthNumber(1, monthKey))?.getActualMaximum(Calendar.DAY_OF_MONTH) ?: 0

    /**
     * Characters 5 and 6 are read without parsing. "2024-03-05" gives 3, but the unpadded
     * "2024-3-5" gives -1, because "3-" is not a number.
     */
    @JvmStatic
    fun monthOf(key: String): Int = key.drop(5).take(2).toIntOrNull() ?: -1

    @JvmStatic
    fun dayOfMonth(key: String): Int = parseCalendar(key)?.get(Calendar.DAY_OF_MONTH) ?: -1

    /** Monday 0 through Sunday 6; -1 when the key does not parse. */
    @JvmStatic
    fun weekdayIndex(key: String): Int = parseCalendar(key)?.let { (it.get(Calendar.DAY_OF_WEEK) + 5) % 7 } ?: -1

    /** The Monday of the week of [key]; an unparseable key is returned as it is. */
    @JvmStatic
    fun weekStart(key: String): String {
        val cal = parseCalendar(key) ?: return key
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (value + 5) % 7 counts days since
        // Monday. A Wednesday (4) moves back 2 days and a Sunday (1) back 6.
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))
        return formatCalendar(cal, "yyyy-MM-dd")
    }

    /** The year of a day or month key, or -1 when it has none. */
    @JvmStatic
    fun yearOf(key: String): Int = key.take(4).toIntOrNull() ?: -1

    @JvmStatic
    fun formatCalendar(calendar: Calendar, pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = gmt8Zone }.format(calendar.time)

    /** The day of [key] written with [pattern] in [locale]; an unparseable key is returned as it is. */
    @JvmStatic
    fun formatDayKey(key: String, pattern: String, locale: Locale): String {
        val cal = parseCalendar(key) ?: return key
        // Only the output uses locale; the key itself is always parsed with Locale.US.
        return SimpleDateFormat(pattern, locale).apply { timeZone = gmt8Zone }.format(cal.time)
    }

    @JvmStatic
    fun format(key: String, pattern: String, locale: Locale): String = formatDayKey(key, pattern, locale)

    @JvmStatic
    fun formatDate(key: String, pattern: String, locale: Locale): String = formatDayKey(key, pattern, locale)
}
