package selretra.data

/**
 * Source type, status and feedback state are plain Int codes, and annotations are held untyped as
 * Any.
 */
data class MeetingDetail(
    val id: String,
    val title: String,
    val summary: String,
    val sourceType: Int,
    val durationSeconds: Int,
    val status: Int,
    val audioUrl: String,
    val feedbackState: Int,
    val transcripts: List<Transcript>,
    val aiSummaries: List<MeetingSummary>,
    val todos: List<Todo>,
    val annotations: List<Any>,
    val targetLanguage: String,
    val translationDisplayMode: Int,
    val transcriptEdited: Boolean,
    val summaryEdited: Boolean
)
