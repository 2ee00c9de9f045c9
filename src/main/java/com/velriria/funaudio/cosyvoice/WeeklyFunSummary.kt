/*
 * Holds one weekly summary's template id, title, subtitle and image URL.
 */
package com.velriria.funaudio.cosyvoice

data class WeeklyFunSummary(
    val templateId: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String
)
