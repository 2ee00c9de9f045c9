package selretra.data

/**
 * Partial items may still be replaced by a later final item with the same index.
 */
data class TranslationItem(
    val text: String,
    val index: Int,
    val partial: Boolean
)
