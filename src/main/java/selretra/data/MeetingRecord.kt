package selretra.data

/**
 * List-row view of a memo; updatedAtMs is an epoch millisecond value.
 */
data class MeetingRecord(
    val id: String,
    val title: String,
    val summary: String,
    val sourceType: Int,
    val meetingStartTime: String,
    val meetingEndTime: String,
    val durationSeconds: Int,
    val status: Int,
    val updatedAtMs: Long
)
