/*
 * Pairs one summary's Markdown text with its translated Markdown text.
 */
package selretra.data

data class MeetingSummary(
    val contentMarkdown: String,
    val translatedContentMarkdown: String
)
