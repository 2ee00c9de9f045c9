/*
 * Pairs a date string with a word count, compared by value.
 */
package com.velriria.funaudio.cosyvoice

data class WeeklyDailyPoint(
    val date: String,
    val wordCount: Int
)
