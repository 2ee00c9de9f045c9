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

    private fun keyFormat(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = gmt8Zone; isLenient = false }

    /** Today's key. */
    @JvmStatic
    fun todayKey(): String = keyFormat().format(System.currentTimeMillis())

    /** The key as a calendar at the start of its day, or null when it does not parse. */
    @JvmStatic
    fun parseCalendar(key: String): Calendar? = try {
        Calendar.getInstance(gmt8Zone).apply { time = keyFormat().parse(key.trim())!! }
    } catch (e: ParseException) {
        null
    }

    /** The key in canonical form (zero-padded), or null when it is not a date. */
    @JvmStatic
    fun normalizeDayKey(key: String): String? = parseCalendar(key)?.let { formatCalendar(it, "yyyy-MM-dd") }

    @JvmStatic
    fun normalizeDateKey(key: String): String? = normalizeDayKey(key)

    /** The key [days] days away from [key]; an unparseable key is returned as it is. */
    @JvmStatic
    fun addDays(days: Int, key: String): String {
        val cal = parseCalendar(key) ?: return key
        cal.add(Calendar.DAY_OF_MONTH, days)
        return formatCalendar(cal, "yyyy-MM-dd")
    }

    /** The Monday of the week of [key]; an unparseable key is returned as it is. */
    @JvmStatic
    fun weekStart(key: String): String {
        val cal = parseCalendar(key) ?: return key
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))
        return formatCalendar(cal, "yyyy-MM-dd")
    }

    /** The year of [key], or -1 when it does not parse. */
    @JvmStatic
    fun yearOf(key: String): Int = parseCalendar(key)?.get(Calendar.YEAR) ?: -1

    @JvmStatic
    fun formatCalendar(calendar: Calendar, pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = gmt8Zone }.format(calendar.time)

    /** The day of [key] written with [pattern] in [locale]; an unparseable key is returned as it is. */
    @JvmStatic
    fun formatDayKey(key: String, pattern: String, locale: Locale): String {
        val cal = parseCalendar(key) ?: return key
        return SimpleDateFormat(pattern, locale).apply { timeZone = gmt8Zone }.format(cal.time)
    }
}
