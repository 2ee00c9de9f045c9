/*
 * Describes one meeting found by a search: six text fields, each paired with a Boolean flagging a
 * hit there, plus the meeting time in milliseconds.
 */
package selretra.data

data class SearchResult(
    val meetingId: String,
    val title: String,
    val annotation: String,
    val manualTodo: String,
    val aiSummary: String,
    val transcript: String,
    val aiTodo: String,
    val hasTitleHit: Boolean,
    val hasAnnotationHit: Boolean,
    val hasManualTodoHit: Boolean,
    val hasAiSummaryHit: Boolean,
    val hasTranscriptHit: Boolean,
    val hasAiTodoHit: Boolean,
    val meetingTimeMs: Long
)
