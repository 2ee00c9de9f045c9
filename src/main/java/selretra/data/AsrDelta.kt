package selretra.data

/**
 * One incremental speech-recognition update; beginTimeMs counts only when hasBeginTimeMs is true.
 */
data class AsrDelta(
    val type: String,
    val index: Int,
    val timeMs: Long,
    val result: String,
    val speakerId: String,
    val sentenceId: String,
    val hasBeginTimeMs: Boolean,
    val beginTimeMs: Long,
    val words: List<ResultWord>
)
