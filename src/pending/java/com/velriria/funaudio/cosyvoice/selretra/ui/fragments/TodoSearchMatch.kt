package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import range.HighlightRange

/**
 * Identifies one match by row and range, and says whether the range lies in the translated text.
 */
internal data class TodoSearchMatch(
    val rowIndex: Int,
    val range: HighlightRange,
    val isTranslation: Boolean,
)
