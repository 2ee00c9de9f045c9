package com.velriria.funaudio.cosyvoice.tools

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Day keys ("yyyy-MM-dd"), counted in GMT+8 like the review store. */
object DateKeyUtils {
    /** The zone every day key is counted in. */
    @JvmField
    val gmt8Zone: TimeZone = TimeZone.getTimeZone("GMT+08:00")

    /** Formats a calendar with the pattern in its own zone. */
    @JvmStatic
    fun formatCalendar(calendar: Calendar, pattern: String): String {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = calendar.timeZone
        return format.format(calendar.time)
    }

    /** Calendar at the start of the day of a key, or null when the key is not a date. */
    @JvmStatic
    fun parseCalendar(key: String): Calendar? {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.timeZone = gmt8Zone
        format.isLenient = false
        val date = try { format.parse(key.trim()) } catch (e: Exception) { null } ?: return null
        return Calendar.getInstance(gmt8Zone).apply { time = date }
    }

    /** Today's key. */
    @JvmStatic
    fun todayKey(): String = formatCalendar(Calendar.getInstance(gmt8Zone), "yyyy-MM-dd")

    /** The key [days] days after [key] (negative: before). */
    @JvmStatic
    fun addDays(days: Int, key: String): String {
        val calendar = parseCalendar(key) ?: return key
        calendar.add(Calendar.DAY_OF_MONTH, days)
        return formatCalendar(calendar, "yyyy-MM-dd")
    }

    /** The key written as "yyyy-MM-dd" (e.g. "2026-9-8" → "2026-09-08"), or null when it is no date. */
    @JvmStatic
    fun normalizeDayKey(key: String): String? = parseCalendar(key)?.let { formatCalendar(it, "yyyy-MM-dd") }

    /** The day of a key shown with the pattern in the locale; the key itself when it is no date. */
    @JvmStatic
    fun formatDayKey(key: String, pattern: String, locale: Locale): String {
        val calendar = parseCalendar(key) ?: return key
        val format = SimpleDateFormat(pattern, locale)
        format.timeZone = gmt8Zone
        return format.format(calendar.time)
    }
}
