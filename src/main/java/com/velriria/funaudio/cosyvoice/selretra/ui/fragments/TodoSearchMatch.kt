package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

/**
 * Identifies one match by row and range, and says whether the range lies in the translated text.
 */
data class TodoSearchMatch(
    val rowIndex: Int,
    val range: IntRange,
    val isTranslation: Boolean,
)
