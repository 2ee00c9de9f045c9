package selretra.data

/**
 * Translated markdown sits beside the source, so either can be shown independently.
 */
data class SelreTraSummary(
    val contentMarkdown: String,
    val translatedContentMarkdown: String
)
